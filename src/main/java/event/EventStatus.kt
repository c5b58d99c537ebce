package event

/**
 * value is the lower-case text, for example SUCCESS gives "success".
 */
enum class EventStatus(val value: String) {
    SUCCESS("success"),
    ERROR("error")
}
