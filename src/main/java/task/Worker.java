package task;

/**
 * The network work of a sync task.
 */
public interface Worker {
    /**
     * Performs the task's network work; any result must be kept by the worker itself.
     */
    void run();
}
