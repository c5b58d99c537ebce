package storage;

import java.util.ArrayList;
import java.util.List;

import app.platform.KeyValueStore;
import model.EventObserver;
import store.RemoteConfig;

/**
 * Applies the server's settings to the SDK's store and tells the observers.
 */
public class Storage {
    public final KeyValueStore store;
    private final List<EventObserver> observers = new ArrayList<>();

    public Storage(KeyValueStore store) {
        this.store = store;
    }

    public synchronized void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public void applySettings(RemoteConfig settings) {
        store.putBoolean("idempotentStorageEnabled", settings.idempotentStorageEnabled);
        store.putAll(settings.settings);
        List<EventObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (EventObserver o : copy) {
            o.onSettingsApplied(settings);
        }
    }
}
