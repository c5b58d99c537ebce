/*
 * Adapts a KeyValueStore to the Store interface: put writes through putSerializable and always
 * reports true, and get returns getObject's result unchanged.
 */
package app.platform;

import java.io.Serializable;

import store.Store;

public class StoreAdapter implements Store {
    public final KeyValueStore store;

    public StoreAdapter(KeyValueStore store) {
        this.store = store;
    }

    @Override
    public boolean put(String key, Serializable value) {
        this.store.putSerializable(key, value);
        return true;
    }

    @Override
    public Object get(String key) {
        return this.store.getObject(key);
    }
}
