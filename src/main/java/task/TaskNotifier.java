package task;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the SDK core ("started" / "stopped") and the tracker of its delayed tasks.
 */
public class TaskNotifier {
    public final Tracker tracker = new Tracker();
    /**
     * volatile so a change made on one thread is seen on the others without locking.
     */
    public volatile String state = "stopped";

    public String getState() {
        return state;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void reset() {
        state = "stopped";
    }

    /** The user whose data changed last. */
    public volatile Syncable lastChanged;

    public void notifyChanged(Syncable user) {
        // Only the latest user is kept; an earlier one is overwritten.
        lastChanged = user;
    }

    /** Tasks waiting until they may run. */
    public static class Tracker {
        public final List<Object> pending = new ArrayList<>();

        public synchronized void clear() {
            pending.clear();
        }
    }
}
