/*
 * Declares lookup, store and discard operations over string keys and values.
 */
package app.store;

public interface KeyValueCache {
    Object lookup(String key, String value);

    void store(String key, String value);

    void discard(Object value);
}
