package chat.messages;

/**
 * State of the history-loading row at the top of the conversation.
 */
public enum LoadingState {
    NONE, LOADING, ERROR
}
