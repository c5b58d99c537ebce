package app.analytics

/** The user action on a control. */
enum class Event(val value: String) {
    /**
     * value holds the lower-case form of the constant name.
     */
    CLICKED("clicked")
}
