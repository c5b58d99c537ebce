package app.model

/**
 * The errors a BLE provisioning device reports, with the status code it reports each with
 * (errors.ErrorCode is the support-chat SDK's own type).
 */
enum class ErrorCode(val code: Int) {
    /**
     * withCode matches these codes in declaration order, so each code must stay unique or the
     * first entry with it wins.
     */
    UNKNOWN(-1),
    AUTH_ERROR(1),
    AUTH_TIMEOUT(2),
    AUTH_DATA_PARSE_ERROR(3),
    AUTH_DATA_INVALID(4),
    SESS_TIMEOUT(5),
    WIFI_ERROR(6),
    AP_AUTH_ERROR(7),
    AP_NOT_FOUND_ERROR(8),
    CLOUD_CONNECT_ERROR(9),
    CLOUD_REGISTER_ERROR(10),
    INVALID_USER_ERROR(11),
    DEVICE_FAULT_ERROR(12);

    /** The error reported with [status]; this one when no error has that code. */
    fun withCode(status: Int): ErrorCode = entries.firstOrNull { it.code == status } ?: this
}
