package app.analytics

/** Screen names of the native set-up screens. */
enum class Screen(val value: String) {
    /**
     * These values are upper case, the same as the constant names.
     */
    ADD_DEVICE("ADD_DEVICE"),
    CONNECT_TO_DEVICE("CONNECT_TO_DEVICE"),
    WIFI_DETECTOR_SELECT("WIFI_DETECTOR_SELECT"),
    NO_BLE_CONNECT_WIFI("NO_BLE_CONNECT_WIFI")
}
