package com.velnedex.view

import backend.BackendServer
import com.google.gson.JsonObject
import com.velnedex.App
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Flutter asks for a device to be attached; AttachDeviceActivity does it against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AttachDeviceTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        // A fresh backend for each test, stopped in tearDown.
        backend = signedInBackend(app)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun attachedDeviceIsStoredInTheLocationAndFlutterGoesToSuccess() {
        val (messenger, _) = attachFromFlutter("smokeCoWIFI")

        // The attach answers Flutter later, so this waits until Flutter is told.
        waitFor { messenger.sentToDart.any { it.method == "goToAddDeviceSuccess" } }
        val added = messenger.sentToDart.first { it.method == "goToAddDeviceSuccess" }.arguments as Map<*, *>
        // single() also checks that exactly one device ended up in home-1.
        val stored = backend.devicesByLocation["home-1"]!!.single()
        assertEquals("2401WD000123", added["serial"])
        assertEquals(stored.get("id").asString, added["devId"])
        assertEquals("home-1", added["locId"])
        assertEquals("Kitchen", added["label"])
        // The stored position is exactly the latitude 48.85 and longitude 2.35 Flutter sent, hence
        // the 0.0 delta.
        assertEquals(48.85, stored.get("latitude").asDouble, 0.0)
        assertEquals(2.35, stored.get("longitude").asDouble, 0.0)
    }

    @Test
    fun screenTurnedWhileTheAttachIsRetriedTellsFlutterOnce() {
        // The backend answers the first attach with a gateway error page, so the attach must be
        // retried.
        backend.gatewayErrors = 1
        val (messenger, attach) = attachFromFlutter("smokeCoWIFI")
        // The screen is turned while that retry is pending. The count below must still be exactly
        // 1.
        attach.recreate()

        waitFor { attach.get().isFinishing }
        assertEquals(1, messenger.sentToDart.count { it.method == "goToAddDeviceSuccess" })
    }

    @Test
    fun attachAnsweredByAGatewayPageIsRetried() {
        backend.gatewayErrors = 1
        val (messenger, _) = attachFromFlutter("smokeCoWIFI")

        waitFor { messenger.sentToDart.any { it.method == "goToAddDeviceSuccess" } }
        // The counter drops to 0 only if a second attach reached the backend.
        assertEquals(0, backend.gatewayErrors)
    }

    @Test
    fun alreadyPairedSmartFxShowsTheAlreadyPairedScreen() {
        // A device with the same serial is already in home-1 before the attach.
        storeDevice()
        val (_, controller) = attachFromFlutter("smartfx")
        val attach = controller.get()

        waitFor { attach.isFinishing }
        val error = shadowOf(attach).nextStartedActivity
        assertEquals(AddDeviceShowErrorActivity::class.java.name, error.component?.className)
        assertEquals("ALREADY_PAIRED", error.getStringExtra("errorType"))
    }

    @Test
    fun irisIsFoundAmongTheLocationsDevicesAndItsLocationPatched() {
        // The Iris device already exists, so it is found rather than added, and single() below
        // shows no second one.
        storeDevice()
        val (messenger, _) = attachFromFlutter("smokeCoIris")

        waitFor { messenger.sentToDart.any { it.method == "goToAddDeviceSuccess" } }
        val stored = backend.devicesByLocation["home-1"]!!.single()
        assertEquals(48.85, stored.get("latitude").asDouble, 0.0)
        // Accuracy 12.0 comes from Flutter's arguments, so the existing record was patched with
        // them.
        assertEquals(12.0, stored.get("accuracy").asDouble, 0.0)
    }

    private fun storeDevice() {
        backend.devicesByLocation["home-1"] = mutableListOf(JsonObject().apply {
            addProperty("id", "41")
            addProperty("location_id", "home-1")
            addProperty("serial_number", "2401WD000123")
            addProperty("lost", false)
        })
    }

    /**
     * Returns the messenger so the test can read what went to Dart, and the controller so it can
     * recreate the screen.
     */
    private fun attachFromFlutter(modelKey: String): Pair<BinaryMessenger, ActivityController<AttachDeviceActivity>> {
        val flutter = Robolectric.buildActivity(LorvelioFlutterActivity::class.java).setup().get()
        val messenger = flutter.flutterEngine.dartExecutor.binaryMessenger
        val args = hashMapOf<String, Any>("locId" to "home-1", "countryCode" to "FR", "roomName" to "Kitchen",
            "deviceName" to "Kitchen", "serialNumber" to "2401WD000123", "model" to modelKey,
            "latitude" to 48.85, "longitude" to 2.35, "accuracy" to 12.0, "altitude" to 35.0)
        // The reply to Dart is ignored; only the messages sent to Dart are checked.
        messenger.callFromDart(LorvelioFlutterActivity.CHANNEL, MethodCall("attachDevice", args), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The attach screen is built from the intent the Flutter host started.
        return messenger to Robolectric.buildActivity(AttachDeviceActivity::class.java, shadowOf(flutter).nextStartedActivity).setup()
    }
}
