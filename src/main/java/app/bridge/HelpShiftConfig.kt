package app.bridge

/**
 * The support SDK's FAQ section ids that the Flutter side opens by name.
 */
class HelpShiftConfig private constructor() {
    val hushTestSection = "hush-test"
    val walkthroughSection = "walkthrough"
    val tncSection = "terms-and-conditions"
    val privacyPolicySection = "privacy-policy"

    companion object {
        /**
         * The only instance; the private constructor allows no other.
         */
        val instance = HelpShiftConfig()
    }
}
