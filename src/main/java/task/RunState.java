/*
 * Four run phases: not started, in progress, completed, failed.
 */
package task;

public enum RunState {
    NON_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
