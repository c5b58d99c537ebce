package app.storage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the listed keys in memory in front of the backing storage; other keys go straight through.
 */
public class CachedKeyValueStorage implements KeyValueStorage {
    private final KeyValueStorage backing;
    private final Set<String> cachedKeys;
    private final Map<String, Object> cache = new HashMap<>();

    public CachedKeyValueStorage(KeyValueStorage backing, Set<String> cachedKeys) {
        this.backing = backing;
        this.cachedKeys = cachedKeys;
    }

    @Override
    public synchronized Object get(String key) {
        if (!cachedKeys.contains(key)) {
            return backing.get(key);
        }
        // containsKey rather than a null check, so a null read from the backing store is cached
        // too and not fetched again.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Object value = backing.get(key);
        cache.put(key, value);
        return value;
    }

    @Override
    public synchronized void put(String key, Serializable value) {
        // The backing store is written first, so a throwing write leaves the cached value
        // unchanged. Writes made to the backing store directly are never seen by this cache.
        backing.put(key, value);
        if (cachedKeys.contains(key)) {
            cache.put(key, value);
        }
    }

    @Override
    public synchronized void remove(String key) {
        backing.remove(key);
        // Removing a key that is not cached is a no-op on the map, so no cachedKeys check is
        // needed.
        cache.remove(key);
    }

    @Override
    public synchronized void clear() {
        backing.clear();
        cache.clear();
    }

    @Override
    public synchronized void putAll(Map<String, Serializable> values) {
        backing.putAll(values);
        for (Map.Entry<String, Serializable> e : values.entrySet()) {
            if (cachedKeys.contains(e.getKey())) {
                cache.put(e.getKey(), e.getValue());
            }
        }
    }
}
