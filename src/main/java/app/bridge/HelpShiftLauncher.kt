package app.bridge

import android.app.Activity
import app.res.SdkFacade

/**
 * Opens the support SDK's screens: an FAQ section, or the support home.
 */
object HelpShiftLauncher {
    fun launchSection(activity: Activity, sectionId: String) {
        // The section id goes through as given; the third argument is always null.
        SdkFacade.showFAQSection(activity, sectionId, null)
    }

    fun launchScreen(activity: Activity) {
        openSupport(activity)
    }
}
