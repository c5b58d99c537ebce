package app.bridge

/**
 * The languages the app is translated into; code is the ISO 639-1 language code.
 */
enum class AppLanguage(val code: String) {
    /**
     * Constant names are capitalized; code holds the lower-case two-letter form.
     */
    English("en"),
    French("fr")
}
