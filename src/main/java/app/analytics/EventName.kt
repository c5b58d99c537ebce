package app.analytics

/**
 * Each value is the constant's name in lower case; NETWORK_OPERATION's value equals
 * OperationCategory.NETWORK_OPERATION's.
 */
enum class EventName(val value: String) {
    APP_OPENED("app_opened"),
    APP_CLOSED("app_closed"),
    NETWORK_OPERATION("network_operation"),
    SCREEN_OPENED("screen_opened"),
    SCREEN_LOADED("screen_loaded"),
    SCREEN_CLOSED("screen_closed"),
    UI_OPERATION("ui_operation"),
    ADD_DEVICE_DEVICE_CONNECTION_ERROR("add_device_device_connection_error"),
    ADD_DEVICE_NO_WIFI_NETWORK_DETECTED_ERROR("add_device_no_wifi_network_detected_error"),
    ADD_DEVICE_NO_BLUETOOTH_DETECTED_ERROR("add_device_no_bluetooth_detected_error"),
    ADD_DEVICE_LOW_BATTERY_ERROR("add_device_low_battery_error"),
    ADD_DEVICE_UNKNOWN_ERROR("add_device_unknown_error")
}
