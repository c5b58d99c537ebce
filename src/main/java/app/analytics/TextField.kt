package app.analytics

/** The type of control used. */
enum class TextField(val value: String) {
    /**
     * Holds both text_field and button, despite the enum's name.
     */
    TEXT_FIELD("text_field"),
    BUTTON("button")
}
