package request;

import java.util.Map;
import java.util.Set;

/**
 * String store with keyed entries and nested maps, plus the server time offset.
 */
public interface KeyValueStore {
    /**
     * The server time offset in seconds.
     */
    public float getServerTimeOffset();

    public String getString(String key, String defaultValue);

    public void setString(String key, String value);

    public void setServerTimeOffset(float seconds);

    public String getValue(String key);

    public void remove(String key);

    public Set<String> getKeys();

    public void clear();

    public void putValue(String key, String value);

    public void putValue(String namespace, String key, String value);

    public void removeRequestId(String requestId);

    public Map<String, String> getMap(String key);
}
