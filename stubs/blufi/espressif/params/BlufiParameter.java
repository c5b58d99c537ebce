// Stands in for Espressif BluFi's BlufiParameter (lib-blufi-android, not served here): GATT UUIDs and frame types.
package blufi.espressif.params;

import java.util.UUID;

public final class BlufiParameter {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int TYPE_CTRL = 0;
    public static final int TYPE_DATA = 1;

    public static final int CTRL_SUBTYPE_ACK = 0;
    public static final int CTRL_SUBTYPE_CONNECT_WIFI = 3;
    public static final int CTRL_SUBTYPE_CLOSE_CONNECTION = 8;
    public static final int CTRL_SUBTYPE_GET_WIFI_LIST = 9;
    /** Vendor: opens a provisioning session; the device answers with its nonce. */
    public static final int CTRL_SUBTYPE_OPEN_SESSION = 12;

    public static final int DATA_SUBTYPE_NEG = 0;
    public static final int DATA_SUBTYPE_STA_SSID = 2;
    public static final int DATA_SUBTYPE_STA_PASSWORD = 3;
    public static final int DATA_SUBTYPE_CONFIG_RESULT = 15;
    public static final int DATA_SUBTYPE_WIFI_LIST = 17;
    public static final int DATA_SUBTYPE_ERROR = 18;
    public static final int DATA_SUBTYPE_CUSTOM_DATA = 19;
    /** Vendor: the custom data's receipt, the environment, the user info and its receipt. */
    public static final int DATA_SUBTYPE_CUSTOM_RESULT = 20;
    public static final int DATA_SUBTYPE_ENV = 21;
    public static final int DATA_SUBTYPE_USER_INFO = 22;
    public static final int DATA_SUBTYPE_USER_INFO_RESULT = 23;
    public static final int DATA_SUBTYPE_DEVICE_NAME = 24;

    private BlufiParameter() {
    }
}
