package keyvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.platform.KeyValueStore;
import content.ContentCache;
import events.AnalyticsEvent;

/**
 * ContentCache in the SDK's key-value store.
 */
public class ContentCacheImpl implements ContentCache {
    /**
     * Payloads and app-launch events live under separate keys, so clearing one leaves the other.
     */
    private static final String PAYLOADS = "unsent_analytics_events";
    private static final String EVENTS = "unsent_app_launch_events";
    public final KeyValueStore store;

    public ContentCacheImpl(KeyValueStore store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Map<String, HashMap<String, String>> getAll() {
        Object v = store.getObject(PAYLOADS);
        // Nothing stored gives a new empty map, and a stored value of another type fails the cast
        // here.
        return v == null ? new HashMap<>() : (HashMap<String, HashMap<String, String>>) v;
    }

    @Override
    public synchronized void save(String id, HashMap<String, String> payload) {
        // Works on a copy, so a map a caller got from getAll is not changed under it. The lock
        // keeps concurrent saves on this instance from dropping each other.
        HashMap<String, HashMap<String, String>> all = new HashMap<>(getAll());
        all.put(id, payload);
        store.putSerializable(PAYLOADS, all);
    }

    @Override
    public synchronized void remove(String id) {
        HashMap<String, HashMap<String, String>> all = new HashMap<>(getAll());
        all.remove(id);
        store.putSerializable(PAYLOADS, all);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized List<AnalyticsEvent> loadEvents() {
        Object v = store.getObject(EVENTS);
        return v == null ? new ArrayList<>() : (ArrayList<AnalyticsEvent>) v;
    }

    @Override
    public synchronized void saveEvent(AnalyticsEvent event) {
        // Works on a copy of the loaded list, then writes the whole list back under the lock.
        ArrayList<AnalyticsEvent> events = new ArrayList<>(loadEvents());
        events.add(event);
        store.putSerializable(EVENTS, events);
    }

    /** Drops the waiting app-launch events. */
    @Override
    public synchronized void clear() {
        // Only the app-launch events; payloads kept by save stay.
        store.putSerializable(EVENTS, null);
    }
}
