package actions;

/**
 * A task the host app hands to the SDK to run when it becomes possible.
 */
public interface AppTask {
}
