package com.velnedex

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.res.SdkCore
import com.lorvelio.android.monitor1.R
import com.velnedex.view.LorvelioFlutterActivity
import com.velnedex.view.SplashActivity
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as App

    private fun splash(intent: Intent) =
        Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java)).setup().get()

    @Test
    fun startGoesFromSplashToFlutterHostWithPayload() {
        // App.onCreate ran to its end: the SDK started, the Rx handler is in place
        assertNotNull(SdkCore.getInstance())
        assertNotNull(RxJavaPlugins.getErrorHandler())

        val splash = splash(Intent().putExtra("payload", """{"type":"invite"}"""))
        assertEquals(app.getString(R.string.splash_text), splash.findViewById<TextView>(R.id.splash_text)!!.text.toString())
        // At 1900 ms nothing has been started yet, and at 2000 ms below the host is started. This
        // pins the splash delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LorvelioFlutterActivity::class.java.name, next.component!!.className)
        assertEquals("""{"type":"invite"}""", next.getStringExtra("payload"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashTurnedDuringItsDelayOpensTheFlutterHostOnce() {
        // The recreate happens inside the delay, so both the first and the recreated splash exist
        // while the start is pending.
        Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)).setup().recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Starts from either instance land on the application, so it is read there. The second
        // read being null proves only one start happened.
        assertEquals(LorvelioFlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deepLinkBecomesThePayload() {
        // %3D is '=' and %40 is '@'. The asserted code is "abc=", not the fully unescaped "abc==".
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.lorvelio.test/password?code=abc%3D%3D&email=a%40b.test"))
        val splash = splash(link)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val payload = JSONObject(shadowOf(splash).nextStartedActivity.getStringExtra("payload")!!)
        assertEquals("resetPassword", payload.getString("type"))
        assertEquals("abc=", payload.getString("code"))
        assertEquals("a@b.test", payload.getString("email"))
    }

    @Test
    fun inviteSchemeLinkWithOnlyAQueryIsAnInvite() {
        val splash = splash(Intent(Intent.ACTION_VIEW, Uri.parse("remotelync-invite://open?code=abc")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val payload = JSONObject(shadowOf(splash).nextStartedActivity.getStringExtra("payload")!!)
        assertEquals("invite", payload.getString("type"))
        assertEquals("abc", payload.getString("code"))
    }

    /**
     * Thrown from checkExit so System.exit never ends the test JVM. The status is carried out to
     * the catch.
     */
    private class ExitCalled(val status: Int) : SecurityException()

    @Test
    fun rootedDeviceGetsAnErrorWhoseOkEndsTheApp() {
        /**
         * "test-keys" build tags make the app treat the device as rooted.
         */
        ShadowBuild.setTags("test-keys")
        val splash = splash(Intent())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        /**
         * Three seconds is past the two-second splash delay, so no next screen is started while
         * the error shows.
         */
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(splash).peekNextStartedActivity())

        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        val exit = try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs whatever the click posted, which is where the exit may happen.
            shadowOf(Looper.getMainLooper()).idle()
            null
        } catch (e: ExitCalled) {
            e
        } finally {
            // Restored even on failure so later tests and the runner can exit normally.
            System.setSecurityManager(null)
        }
        /**
         * exit is null if the OK button never called System.exit, and !! then fails the test.
         */
        assertEquals(0, exit!!.status)
        assertTrue(splash.isFinishing)
    }
}
