package core;

/**
 * Wraps a task so that running the wrapper runs the task on the dispatcher's thread.
 */
public interface TaskDispatcher {
    /**
     * TaskRunner.post runs the returned wrapper immediately after wrapping.
     */
    Task wrap(Task task);
}
