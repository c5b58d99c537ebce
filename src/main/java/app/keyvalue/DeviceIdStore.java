package app.keyvalue;

import config.ChatConfig;
import app.res.SdkCore;
import util.StringUtils;

import app.platform.KeyValueStore;

public class DeviceIdStore {
    public KeyValueStore store = SdkCore.getInstance().getKeyValueStore();
    public String deviceId;

    /**
     * Initializes `deviceId` after it reads the value from the key value store.
     * @param sdkConfig The SDK configuration; not read here
     */
    public void load(ChatConfig sdkConfig) {
        // Reads through the shared key value store, so a missing key leaves deviceId as whatever
        // getValue returns for it.
        deviceId = this.store.getValue("key_support_device_id");
    }

    public void save() {
        // An empty or absent id is never written, so an earlier stored id survives.
        if (!StringUtils.isEmpty(deviceId)) {
            store.putString("key_support_device_id", deviceId);
        }
    }

}
