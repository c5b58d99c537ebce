package app.storage;

import java.io.Serializable;
import java.util.Map;

/**
 * Runs each call on the inner storage; on a failure it reopens the storage and tries once more.
 */
public abstract class RetryKeyValueStorage implements KeyValueStorage {
    /**
     * The field is read on every call, so reopen() can swap in a new instance and the retry uses
     * it.
     */
    public KeyValueStorage keyValueStorage;

    public abstract void reopen();

    private interface Op<T> {
        T run();
    }

    /**
     * Only one retry is made, and a failure on the second run reaches the caller. An operation
     * that failed partway is run again in full.
     */
    private synchronized <T> T retry(Op<T> op) {
        try {
            return op.run();
        } catch (Exception e) {
            reopen();
            return op.run();
        }
    }

    @Override
    public Object get(final String key) {
        return retry(() -> keyValueStorage.get(key));
    }

    @Override
    public void put(final String key, final Serializable value) {
        retry(() -> { keyValueStorage.put(key, value); return null; });
    }

    @Override
    public void remove(final String key) {
        retry(() -> { keyValueStorage.remove(key); return null; });
    }

    @Override
    public void clear() {
        retry(() -> { keyValueStorage.clear(); return null; });
    }

    @Override
    public void putAll(final Map<String, Serializable> values) {
        retry(() -> { keyValueStorage.putAll(values); return null; });
    }
}
