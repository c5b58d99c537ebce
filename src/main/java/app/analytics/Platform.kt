package app.analytics

/**
 * The value is capitalized, unlike the lower-case values of most sibling enums.
 */
enum class Platform(val value: String) {
    ANDROID("Android")
}
