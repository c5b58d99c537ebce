package app.storage;

import java.io.Serializable;
import java.util.Map;

/**
 * Raw key-value storage of serializable values.
 */
public interface KeyValueStorage {
    Object get(String key);

    /**
     * Values are Serializable so a storage can persist them as bytes.
     */
    void put(String key, Serializable value);

    void remove(String key);

    void clear();

    void putAll(Map<String, Serializable> values);
}
