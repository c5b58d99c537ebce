package config;

import app.platform.KeyValueStore;

/**
 * The SDK's configuration as kept in its key-value store: the install options and the app
 * session timer.
 */
public class ChatConfig {
    public final KeyValueStore store;

    public ChatConfig(KeyValueStore store) {
        this.store = store;
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return store.getBoolean(key, false);
    }

    /** When the last app session was sent, in ms; 0 when none was. */
    public Long getLastSessionTime() {
        return store.getLong("lastSessionTime", 0L);
    }

    /** How long an app session lasts, in ms. */
    public long getSessionTimeout() {
        return store.getLong("sessionTimeout", 15 * 60 * 1000L);
    }

    public boolean isDeferredSendEnabled() {
        return store.getBoolean("enableDeferredSend", false);
    }

    public void resetSessionTimer() {
        store.putLong("lastSessionTime", System.currentTimeMillis());
    }
}
