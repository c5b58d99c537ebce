package reporting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

/**
 * Records which kinds of SDK work failed, and tells the listeners of those kinds when it is
 * time to retry.
 */
public class ErrorReporter {
    public enum Category {
        ANALYTICS,
        CONVERSATION,
        MIGRATION,
        SYNC_USER
    }

    private final Map<Category, List<Listener>> listeners = new EnumMap<>(Category.class);
    /**
     * Keeps first-report order, so retryFailed retries in that order; reporting again replaces the
     * details and keeps the place.
     */
    private final Map<Category, Object> failed = new LinkedHashMap<>();

    public synchronized void addListener(Category category, Listener listener) {
        List<Listener> list = listeners.get(category);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(category, list);
        }
        list.add(listener);
    }

    /**
     * Details are only logged and kept; retryFailed uses only the category.
     */
    public synchronized void report(Category category, Object details) {
        Logger.debug("Helpshift_ErrorReporter", category + " failed: " + details);
        failed.put(category, details);
    }

    public synchronized void clear() {
        failed.clear();
    }

    /** Tells the listeners of every failed category to retry, and forgets the failures. */
    public void retryFailed() {
        List<Category> categories;
        // Clears under the lock before calling listeners, so failures reported during a retry are
        // kept for the next one.
        synchronized (this) {
            categories = new ArrayList<>(failed.keySet());
            failed.clear();
        }
        for (Category category : categories) {
            List<Listener> list;
            synchronized (this) {
                // Copies the list and calls it outside the lock, so listeners may add listeners or
                // report without conflict.
                list = listeners.containsKey(category) ? new ArrayList<>(listeners.get(category)) : new ArrayList<Listener>();
            }
            for (Listener l : list) {
                l.onEventNotification(category);
            }
        }
    }
}
