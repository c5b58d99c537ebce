/*
 * Send progress of a TextMessage. send proceeds only from UNSENT_RETRYABLE or an unset state.
 */
package chat.messages;

public enum SendState {
    UNSENT_RETRYABLE,
    UNSENT_NOT_RETRYABLE,
    SENDING,
    SENT,
}
