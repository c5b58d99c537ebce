package events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tracking.AnalyticsEventType;

/**
 * One tracked analytics event: id, type, parameters and time (seconds).
 */
public class AnalyticsEvent implements Serializable {
    public final String id;
    public final AnalyticsEventType type;
    public final HashMap<String, Object> params;
    public final String time;

    public AnalyticsEvent(String id, AnalyticsEventType type, Map<String, Object> params, String time) {
        this.id = id;
        this.type = type;
        // Copied so later changes to the caller's map leave the event as it was; null stays null.
        // Values must be Serializable for the event to serialize.
        this.params = params == null ? null : new HashMap<>(params);
        this.time = time;
    }
}
