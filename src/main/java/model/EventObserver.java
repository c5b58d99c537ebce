package model;

import store.RemoteConfig;

/**
 * Told when the server's settings were applied.
 */
public interface EventObserver {
    /**
     * Gets the settings that have just been applied.
     */
    void onSettingsApplied(RemoteConfig settings);
}
