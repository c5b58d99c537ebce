package reporting;

/**
 * Told when failed work of a category should be retried.
 */
public interface Listener {
    void onEventNotification(ErrorReporter.Category category);
}
