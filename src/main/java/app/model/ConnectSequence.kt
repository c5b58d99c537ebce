package app.model

/**
 * The set-up sequence a connect-again prompt belongs to; its key travels in the fragment's arguments.
 */
enum class ConnectSequence(val key: String) {
    ADD_DEVICE("addDevice"),
    CONNECT("connect"),
    CONNECT_IAQ("connectIaq"),
    ATTACH_DEVICE("attachDevice"),
    READY_TO_CONNECT("readyToConnect"),
    NO_BLE_CONNECT_WIFI("noBleConnectWifi");

    /**
     * Null for a null key or a key no sequence has; the receiver plays no part in the lookup.
     */
    fun fromKey(key: String?): ConnectSequence? = values().firstOrNull { it.key == key }
}
