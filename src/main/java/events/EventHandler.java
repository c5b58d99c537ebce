package events;

/**
 * Whether the SDK's user-facing features are on.
 */
public class EventHandler {
    /**
     * Volatile, so a change on one thread is seen by others without locking.
     */
    public volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
