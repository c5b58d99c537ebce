/*
 * Lists the four states a session can take, used by SessionStore.updateStatus.
 */
package session;

public enum SessionStatus {
    NOT_STARTED, IN_PROGRESS, COMPLETED, FAILED
}
