package app.bridge

/**
 * A brand the app ships under: its support SDK credentials and its help pages.
 */
enum class Brand(
    val apiKey: String,
    val domain: String,
    val appId: String,
    val helpUrl: String,
    val supportUrl: String
) {
    /**
     * Arguments bind by position: apiKey, domain, appId, helpUrl, supportUrl, all plain strings.
     */
    LORVELIO(
        "lorvelio-android-key",
        "support.localhost",
        "lorvelio_platform_android",
        "https://localhost/help",
        "https://localhost/support"
    )
}
