package com.velnedex.view

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.bridge.ProfileHelper
import backend.BackendServer
import com.lorvelio.android.monitor1.R
import com.velnedex.App
import com.velnedex.model.AddDeviceSetupFailure
import com.velnedex.model.DeviceModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** The add-device error screen: what it shows, what it records and reports, the feedback upload. */
@RunWith(RobolectricTestRunner::class)
class ErrorScreenTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        // A fresh backend for each test, stopped in tearDown.
        backend = signedInBackend(app)
    }

    @After
    fun tearDown() {
        backend.stop()
        ProfileHelper.setLogEnabled(app, false) // the flag lives on in the process-wide preferences
    }

    @Test
    fun noWifiScreenShowsItsTextsStoresTheFailureAndReportsIt() {
        // Stored failures outlive each test, so only the growth by one is checked.
        val earlierFailures = ProfileHelper.getAddDeviceSetupFailures().size
        val screen = Robolectric.buildActivity(AddDeviceShowErrorActivity::class.java, AddDeviceShowErrorActivity.noWifiIntent(app)
            .putExtra("serial", "2401WD000123").putExtra("model", DeviceModel.WIFI_SMOKE_CO)
            .putExtra("ERROR_DESCRIPTION", "No Wi-Fi network detected")).setup().get()

        assertEquals(app.getString(R.string.no_wifi_network_detected_heading), screen.findViewById<TextView>(R.id.error_title)!!.text.toString())
        val failures = ProfileHelper.getAddDeviceSetupFailures()
        assertEquals(earlierFailures + 1, failures.size)
        assertEquals("NoWifiFound", failures.last().error)
        // The error log and stats reach the backend later, so this waits for both.
        waitFor { backend.errorLogs.isNotEmpty() && backend.stats.isNotEmpty() }
        val log = backend.errorLogs.single()
        assertEquals("NoWifiFound", log.get("error_code").asString)
        assertEquals("2401WD000123", log.get("device_serial_number").asString)
        assertEquals("No Wi-Fi network detected", log.get("error_description").asString)
    }

    @Test
    fun repeatedFailureAsksForFeedbackAndUploadsTheAppsOwnLogToThePresignedUrl() {
        // An earlier failure makes this one a repeat, which is what brings up the feedback dialog.
        ProfileHelper.addDeviceSetupFailure(AddDeviceSetupFailure().apply { error = "BLEError"; createdTime = Date() })
        val logFile = File(app.filesDir, "logback/app.log")
        // With the log flag off the file holds the screen's own lines and the feedback; with it on, also the debug lines.
        for (logFlag in listOf(false, true)) {
            ProfileHelper.setLogEnabled(app, logFlag)
            Robolectric.buildActivity(AddDeviceShowErrorActivity::class.java, AddDeviceShowErrorActivity.somethingWentWrongIntent(app)
                .putExtra("serial", "2401WD000123")).setup()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.error_reporting_comment)!!.setText("It stopped at the Wi-Fi step")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // Each pass adds one upload: 1 after the first pass, 2 after the second.
            waitFor { backend.uploads.size == if (logFlag) 2 else 1 }
            // The last upload is this pass's.
            val log = String(backend.uploads.values.last())
            assertTrue(log.contains("AddDeviceShowErrorActivity:Error Type: SomethingWentWrong"))
            assertTrue(log.contains("\"Comment\":\"It stopped at the Wi-Fi step\""))
            assertEquals(logFlag, log.contains("BaseActivity:Activity: add_device_device_connection_error"))
            assertEquals("user@example.com", backend.uploadEmails.values.last())
            // The log file is emptied after its upload. Waiting for that keeps the second pass
            // from reading the first pass's lines.
            waitFor { logFile.length() == 0L }
        }
    }
}
