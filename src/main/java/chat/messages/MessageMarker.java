package chat.messages;

/**
 * What the conversation's footer row shows: nothing, or the end of the conversation and its choices.
 */
public enum MessageMarker {
    NONE,
    CONVERSATION_ENDED_MESSAGE,
    START_NEW_CONVERSATION,
    CSAT_RATING,
    ARCHIVAL_MESSAGE,
    AUTHOR_MISMATCH,
    REJECTED_MESSAGE,
    REDACTED_STATE,
}
