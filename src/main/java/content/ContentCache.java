package content;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.AnalyticsEvent;

/**
 * Analytics kept on the device: request payloads that failed to send, and app-launch events
 * waiting for the next flush.
 */
public interface ContentCache {
    /**
     * Failed payloads, keyed by the id they were saved under.
     */
    Map<String, HashMap<String, String>> getAll();

    void save(String id, HashMap<String, String> payload);

    void remove(String id);

    List<AnalyticsEvent> loadEvents();

    void saveEvent(AnalyticsEvent event);

    void clear();
}
