package app.platform;

import sync.SyncStore;

/**
 * The SDK's SyncStore over its key-value store.
 */
public class SyncStoreImpl implements SyncStore {
    /**
     * The key-value store this SyncStore is kept in.
     */
    public final KeyValueStore store;

    public SyncStoreImpl(KeyValueStore store) {
        this.store = store;
    }
}
