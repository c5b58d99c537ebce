package model;

/**
 * Told when the server's settings were applied.
 */
public interface EventObserver {
    void onSettingsApplied(RemoteSettings settings);
}
