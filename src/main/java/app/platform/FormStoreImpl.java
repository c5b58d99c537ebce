package app.platform;

import form.FormStore;
import storage.DataStore;

/**
 * The SDK's FormStore over its data store.
 */
public class FormStoreImpl implements FormStore {
    public final DataStore dataStore;

    public FormStoreImpl(DataStore dataStore) {
        // The data store is passed in, not created, so callers share it.
        this.dataStore = dataStore;
    }
}
