package app.platform;

import pending.PendingStore;

/**
 * The SDK's PendingStore over its key-value store.
 */
public class PendingStoreImpl implements PendingStore {
    public final KeyValueStore store;

    public PendingStoreImpl(KeyValueStore store) {
        // The key-value store is passed in, not created, so callers share it.
        this.store = store;
    }
}
