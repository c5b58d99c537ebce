package app.bridge

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.velnedex.App
import com.velnedex.view.AddDeviceShowErrorActivity
import com.velnedex.view.signedInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.slf4j.LoggerFactory
import java.io.File

/** The app's logging through the logback configuration it ships, and the logs shared by e-mail. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val backend = signedInBackend(app)

    @After
    fun tearDown() {
        // Logging is switched back off so the setting does not carry into the next test.
        ProfileHelper.setLogEnabled(app, false)
        backend.stop()
    }

    @Test
    fun debugLinesReachTheLogFileInTheLayoutsFormatOnlyWhileLoggingIsOn() {
        val logger = LoggerFactory.getLogger("test")
        val logFile = File(app.filesDir, "logback/app.log")

        ProfileHelper.setLogEnabled(app, true)
        assertTrue(ProfileHelper.isLogEnabled())
        // The newline in the message must be written as a space, so one entry stays one line of
        // the file.
        AppLogger.logDebug("AD_TEST", logger, "line\nshown")
        ProfileHelper.setLogEnabled(app, false)
        // This line is written while logging is off and must not reach the file, which holds just
        // one line.
        AppLogger.logDebug("AD_TEST", logger, "hidden")

        val lines = logFile.readLines()
        assertEquals(1, lines.size)
        // The expected line is the date, the time to the millisecond, the fixed id, "android:",
        // then the tag and message joined by a colon.
        assertTrue(lines[0], Regex("15 \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} u0-a1b2c3d4e5f60718 android: AD_TEST:line shown").matches(lines[0]))
    }

    @Test
    fun aLogEntryDeletedFromDownloadsIsWrittenAnew() {
        val logger = LoggerFactory.getLogger("test")
        ProfileHelper.setLogEnabled(app, true)
        AppLogger.logDebug("AD_TEST", logger, "first")
        // App.deepLinkUri names the entry that the first line created. Deleting it through the
        // resolver must remove exactly one row.
        val deleted = App.deepLinkUri!!
        assertEquals(1, app.contentResolver.delete(deleted, null, null))
        AppLogger.logDebug("AD_TEST", logger, "after the user deleted the entry")
        AppLogger.logDebug("AD_TEST", logger, "next")
        // The later lines must go to a new entry with another URI, not to the deleted one.
        assertNotEquals(deleted, App.deepLinkUri)
    }

    @Test
    fun shareLogsSendsTheLogFilesThroughTheFileProvider() {
        File(app.filesDir, "logback").mkdirs()
        File(app.filesDir, "logback/app.log").writeText("log line\n")
        File(app.filesDir, "logback/app.1.log").writeText("older line\n")
        // A mail app is registered for ACTION_SEND_MULTIPLE of type "plain/text" so the share has
        // an activity to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("plain/text"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Compose" } })
        val screen = Robolectric.buildActivity(AddDeviceShowErrorActivity::class.java, AddDeviceShowErrorActivity.noWifiIntent(app)).setup().get()

        screen.shareLogs()

        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        val uris = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The current file and the rotated app.1.log are both attached.
        assertEquals(setOf("app.log", "app.1.log"), uris.map { it.lastPathSegment }.toSet())
        // The URIs go through the app's file provider, not through file paths.
        assertEquals("com.lorvelio.android.monitor1.fileprovider", uris[0].authority)
        // Reading back through the provider shows that the URI serves the file's content.
        assertEquals("older line\n", app.contentResolver.openInputStream(uris.single { it.lastPathSegment == "app.1.log" })!!.reader().readText())
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).isNullOrEmpty())
    }
}
