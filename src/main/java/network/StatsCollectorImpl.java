package network;

import app.platform.KeyValueStore;

/**
 * StatsCollector over the SDK's key-value store.
 */
public class StatsCollectorImpl implements StatsCollector {
    /**
     * Counters are read from and written to this store.
     */
    public final KeyValueStore store;

    public StatsCollectorImpl(KeyValueStore store) {
        this.store = store;
    }
}
