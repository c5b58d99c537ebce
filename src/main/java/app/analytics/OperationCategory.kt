package app.analytics

/**
 * Its one value matches EventName.NETWORK_OPERATION's string, network_operation.
 */
enum class OperationCategory(val value: String) {
    NETWORK_OPERATION("network_operation")
}
