package store;

import java.io.Serializable;

/**
 * A plain key to serializable-value store.
 */
public interface Store {
    boolean put(String key, Serializable value);

    Object get(String key);
}
