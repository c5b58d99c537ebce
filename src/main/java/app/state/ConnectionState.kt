package app.state

/**
 * The steps of soft-AP provisioning: join the device's access point, fetch its scan, push the home
 * network, rejoin the home network.
 */
enum class ConnectionState {
    /**
     * Each step has an in-progress, success and failure value, listed in the order the steps run.
     */
    SSID_CONNECTING,
    SSID_CONNECT_SUCCESS,
    SSID_CONNECT_FAILURE,
    DEVICE_WIFI_FETCHING,
    DEVICE_WIFI_FETCHING_SUCCESS,
    DEVICE_WIFI_FETCHING_FAILURE,
    DEVICE_WIFI_PUSHING,
    DEVICE_WIFI_PUSH_SUCCESS,
    DEVICE_WIFI_PUSH_FAILURE,
    RECONNECTING_ORIGINAL_SSID,
    RECONNECT_ORIGINAL_SSID_SUCCESS,
    RECONNECT_ORIGINAL_SSID_FAILURE
}
