package app.analytics

/**
 * Keys are in alphabetical order, and each value is the constant's name in lower case.
 */
enum class ParamKey(val value: String) {
    API_NAME("api_name"),
    CONTROL_ACTION("control_action"),
    CONTROL_NAME("control_name"),
    CONTROL_STATE("control_state"),
    CONTROL_TYPE("control_type"),
    CONTROL_VALUE("control_value"),
    DATE_TIME_STAMP("date_time_stamp"),
    DURATION("duration"),
    ERROR_MESSAGE("error_message"),
    HTTP_METHOD("http_method"),
    NETWORK_TYPE("network_type"),
    RESPONSE_CODE("response_code"),
    SCREEN_NAME("screen_name"),
    SELECTED_DEVICE("selected_device"),
    SENDER_OS("sender_os"),
    STATUS("status"),
    URL("url")
}
