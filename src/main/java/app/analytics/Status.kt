package app.analytics

/** The state of a control when it was used. */
enum class Status(val value: String) {
    /**
     * The only state; its value is the constant name in lower case.
     */
    ACTIVE("active")
}
