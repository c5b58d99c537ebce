package app.platform;

import java.util.UUID;

import identity.IdentityStore;

/**
 * The install's device id, made once per store.
 */
public class IdentityStoreImpl implements IdentityStore {
    private String deviceId;

    @Override
    public synchronized String getDeviceId() {
        // Made on first read. setDeviceId(null) makes the next read create a new id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
