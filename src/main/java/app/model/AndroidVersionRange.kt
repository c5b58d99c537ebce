package app.model

/**
 * Which Wi-Fi join path the add-device flow takes: the Android 10 (Q) network request or the older one.
 */
enum class AndroidVersionRange {
    /**
     * Android 10 (Q) or later, which takes the network request path.
     */
    GREATER_THAN_9,
    LESS_THAN_OR_EQUAL_TO_9
}
