package request;

import java.util.Map;
import java.util.Set;

/**
 * String store with keyed entries and nested maps, plus a single unkeyed float value.
 */
public interface KeyValueStore {
    /**
     * Has no key; only one float is stored.
     */
    public float getFloat();

    public String getString(String key, String defaultValue);

    public void setString(String key, String value);

    public void setFloat(float val);

    public String getValue(String key);

    public void remove(String key);

    public Set<String> getKeys();

    public void clear();

    public void putPair(String key, String value);

    public void putTriple(String key, String subKey, String value);

    public void removeKey(String key);

    public Map<String, String> getMap(String key);
}
