package events;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one bus for its screens: the listeners registered while shown.
 */
public class EventBus {
    private static EventBus instance;
    /**
     * Copy-on-write lets listeners register or unregister during a notification. A listener added
     * twice is held twice.
     */
    public final List<BusListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so only one bus is created across threads.
     */
    public static synchronized EventBus getInstance(Context context) {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(BusListener listener) {
        listeners.add(listener);
    }

    public void unregister(BusListener listener) {
        listeners.remove(listener);
    }
}
