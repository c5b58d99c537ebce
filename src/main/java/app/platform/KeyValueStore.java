/*
 * Declares a string-keyed store of typed values: a setter per boxed type plus Serializable and
 * whole-map puts, and typed getters that each take a caller-supplied default. AppPlatform shares
 * one instance across many services.
 */
package app.platform;

import java.io.Serializable;
import java.util.Map;

public interface KeyValueStore {
    String getValue(String key);

    void putLong(String key, Long data);

    void putBoolean(String key, Boolean flag);

    void putString(String key, String data);

    void putFloat(String key, Float data);

    void putSerializable(String key, Serializable data);

    void clear();

    void putAll(Map<String, Serializable> data);

    Object getObject(String key);

    Long getLong(String key, Long defaultValue);

    String getString(String key, String defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    Float getFloat(String key, Float defaultValue);

    Integer getInt(String key, Integer defaultValue);
}
