/*
 * Names the two scopes a pending task can be queued under: user and conversation.
 */
package app.sync;

public enum TaskScope {
    USER,        CONVERSATION,
}
