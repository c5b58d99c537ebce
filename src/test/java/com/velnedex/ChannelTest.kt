package com.velnedex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.bridge.AppLanguage
import app.bridge.ProfileHelper
import app.bridge.openQuestion
import app.res.SdkCore
import com.velnedex.model.DeviceModel
import com.velnedex.model.Environment
import com.velnedex.view.AttachDeviceActivity
import com.velnedex.view.LorvelioFlutterActivity
import com.velnedex.view.ScanForBLEActivity
import dynamicform.FormActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import lorvelio.secure.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var host: LorvelioFlutterActivity

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Each test starts without a token, so any token it reads back is one it stored itself.
        App.getTokenManager(app).clearToken()
        // setup() takes the host through create, start and resume, so its engine and channel exist
        // before any call.
        host = Robolectric.buildActivity(LorvelioFlutterActivity::class.java).setup().get()
    }

    private val messenger get() = host.flutterEngine.dartExecutor.binaryMessenger

    /** The last reply to [call]; a reply that comes later lands here too. */
    private var reply: Any? = null

    /** Calls the app as the Dart side does; returns the reply. */
    private fun call(method: String, arguments: Any?): Any? {
        // The sentinel stays in place when the handler answers late or never.
        reply = "no reply"
        messenger.callFromDart(LorvelioFlutterActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    @Test
    fun addDeviceOpensTheBleScanWithItsExtrasAndStoresTheToken() {
        call("addDevice", hashMapOf("qrCode" to "LW-00001031", "locId" to "loc-9", "propertyName" to "Home",
            "manualFlow" to true, "token" to "flutter-token"))
        // The QR code fills both serial and ssid. No model argument is passed, so the model is
        // chosen from the code alone.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(ScanForBLEActivity::class.java.name, started.component!!.className)
        assertEquals("LW-00001031", started.getStringExtra("serial"))
        assertEquals("LW-00001031", started.getStringExtra("ssid"))
        assertEquals(DeviceModel.WIFI_CO_IAQ_DETECTOR, started.getSerializableExtra("model"))
        assertTrue(started.getBooleanExtra("manualFlow", false))
        // Besides starting the scan, addDevice stores the location id and the token on the app
        // side.
        assertEquals("loc-9", app.locationId)
        assertEquals("flutter-token", App.getTokenManager(app).getToken())
    }

    @Test
    fun scanAndAttachOpenTheirScreens() {
        val devData = hashMapOf<String, Any?>("locId" to "loc-3", "model" to "coAthena", "serialNumber" to "AT-4024", "token" to "t-2")
        call("scanDevice", devData)
        val scan = shadowOf(host).nextStartedActivity
        assertEquals(ScanForBLEActivity::class.java.name, scan.component!!.className)
        // The whole argument map travels as one serializable extra and must compare equal to it.
        assertEquals(devData, scan.getSerializableExtra("devData"))

        call("attachDevice", devData)
        val attach = shadowOf(host).nextStartedActivity
        assertEquals(AttachDeviceActivity::class.java.name, attach.component!!.className)
        assertEquals("AT-4024", attach.getStringExtra("serial"))
        // The "coAthena" string from devData must map to WIFI_ATHENA_CO_IAQ.
        assertEquals(DeviceModel.WIFI_ATHENA_CO_IAQ, attach.getSerializableExtra("model"))
    }

    @Test
    fun environmentUserAndLanguageAreStored() {
        // Empty URLs are accepted. envName "dev" is what makes isDev true.
        call("changeEnvironment", mapOf("envName" to "dev", "baseUrl" to "https://api.dev.test", "graphQlUrl" to "",
            "mqttHost" to "", "hostNameForCertSigning" to "api.dev.test"))
        assertEquals("https://api.dev.test", ProfileHelper.loadEnvironment().baseUrl)
        assertTrue(ProfileHelper.loadEnvironment().isDev)

        // updateUser takes a JSON string and replies null. Its language must reach both the app
        // setting and the SDK's "userMetaIdentifier" key.
        assertEquals(null, call("updateUser", """{"id":"77","email":"ann@b.test","name":"Ann","language":"fr","access_token":"user-token"}"""))
        assertEquals("user-token", App.getTokenManager(app).getToken())
        assertEquals("ann@b.test", ProfileHelper.getProfileEmail(app))
        assertEquals("77", ProfileHelper.getProfileId(app))
        assertEquals(AppLanguage.French, ProfileHelper.getCurrentLanguage())
        assertEquals("fr", SdkCore.getInstance().keyValueStore.getString("userMetaIdentifier", null))
    }

    @Test
    fun checkServicesRepliesWithTheAddressOfTheDeviceFound() {
        // The requested name carries a "HUB-" prefix that the discovered service name does not.
        // The match must still be made.
        call("checkServices", mapOf("serviceNames" to listOf("HUB-0012345678"), "showDialog" to true))
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "0012345678"; serviceType = "_hap._tcp." }
        val discovery = nsd.getDiscoveryListeners("_hap._tcp.")!!.single()
        // the device is found twice (two of its records), and stopping discovery fails after the reply
        discovery.onServiceFound(found)
        discovery.onServiceFound(found)
        val resolved = NsdServiceInfo().apply { serviceName = "0012345678"; host = InetAddress.getByName("127.0.0.1") }
        nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        discovery.onStopDiscoveryFailed("_hap._tcp.", 0)
        // The reply is [found, host address]. The duplicate find and the later stop failure must
        // not change it.
        assertEquals(listOf(true, "127.0.0.1"), reply)
        // The discovery listener is gone once the reply is sent.
        assertTrue(nsd.getDiscoveryListeners("_hap._tcp.").isNullOrEmpty())
    }

    @Test
    fun checkServicesRepliesFalseWhenNoDeviceIsFound() {
        call("checkServices", mapOf("serviceNames" to listOf("HUB-0012345678"), "showDialog" to false))
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The first check and its five retries each end when discovery cannot start.
        repeat(6) {
            assertEquals("no reply", reply)
            nsd.getDiscoveryListeners("_hap._tcp.")!!.last().onStartDiscoveryFailed("_hap._tcp.", 0)
        }
        // Only after all six attempts fail does the reply become [false, null].
        assertEquals(listOf(false, null), reply)
    }

    @Test
    fun supportCallsOpenTheSdkHostOnTheirScreen() {
        assertNotNull(SdkCore.getInstance())
        // Method names are matched exactly as the Dart side sends them.
        call("launchHelpShifScreen", null)
        val support = shadowOf(host).nextStartedActivity
        assertEquals(FormActivity::class.java.name, support.component!!.className)
        assertEquals(FormActivity.SCREEN_CONVERSATION, support.getStringExtra(FormActivity.EXTRA_SCREEN))

        call("_launchHelpShiftPrivacyPolicy", null)
        val privacy = shadowOf(host).nextStartedActivity
        assertEquals(FormActivity.SCREEN_FAQ_SECTION, privacy.getStringExtra(FormActivity.EXTRA_SCREEN))
        assertEquals("privacy-policy", privacy.getStringExtra(FormActivity.EXTRA_ID))

        openQuestion(host, "faq-12")
        val question = shadowOf(host).nextStartedActivity
        assertEquals(FormActivity.SCREEN_SINGLE_FAQ, question.getStringExtra(FormActivity.EXTRA_SCREEN))
        assertEquals("faq-12", question.getStringExtra(FormActivity.EXTRA_ID))
    }

    @Test
    fun hostStartAndStopReachTheFlutterSide() {
        StartApp.createProviders(app)
        val flutterHost = Robolectric.buildActivity(LorvelioFlutterActivity::class.java).create()
        val received = mutableListOf<String>()
        // The Dart handler records method names, so the test sees only what the host sends.
        flutterHost.get().flutterEngine.dartExecutor.binaryMessenger.setDartHandler(LorvelioFlutterActivity.CHANNEL) { call, _ -> received.add(call.method) }
        flutterHost.start().resume().pause().stop()
        // ProcessLifecycleOwner waits 700 ms after the last pause before it sends the process stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(listOf("appResumed", "appBackground"), received)
    }

    @Test
    fun bluetoothCheckAsksForThePermissionThenForBluetoothOn() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        // With Bluetooth on but no permission, the reply is false and a dialog shows. Its negative
        // button still leads to the permission request.
        assertEquals(false, call("checkBluetooth", null))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(125, shadowOf(host).lastRequestedPermission.requestCode)

        // Once both permissions are granted and Bluetooth is on, the answer is true and no dialog
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(true, call("checkBluetooth", null))
        adapter.setEnabled(false)
        // With Bluetooth off, declining the dialog still starts ACTION_REQUEST_ENABLE for a
        // result.
        assertEquals(false, call("checkBluetooth", null))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1011, request.requestCode)
    }

    @Test
    fun appCallsArriveOnTheFlutterSide() {
        // methodChannel is created once and then reused.
        assertSame(app.methodChannel, app.methodChannel!!)
        val received = mutableListOf<MethodCall>()
        messenger.setDartHandler(LorvelioFlutterActivity.CHANNEL) { call, _ -> received.add(call) }
        app.requestQrPage()
        app.notifyDeviceAdded(hashMapOf("serial" to "WD1"))
        app.handleRedirection(mapOf("type" to "verifyEmail", "code" to "c1"))
        // The first two calls are sent at once. The redirection is delayed, so it is not in the
        // list yet.
        assertEquals(listOf("moveToQRPage", "goToAddDeviceSuccess"), received.map { it.method })
        // After 500 ms the delayed redirection has arrived, with its map passed through unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("verifyEmail", received.last().method)
        assertEquals(mapOf("type" to "verifyEmail", "code" to "c1"), received.last().arguments)
    }

    @Test
    fun logoutClearsTheSessionButKeepsFirstRunLanguageAndCriticalAlert() {
        call("updateUser", """{"id":"5","email":"ann@b.test","language":"fr","access_token":"user-token"}""")
        ProfileHelper.setCriticalAlertPermission(true)
        AppPreferences.getPrefs().edit().putString("some_setting", "x").commit()
        // Reflection reaches defaultPrefs, which logout must leave alone.
        val defaultPrefs = AppPreferences::class.java.getDeclaredField("defaultPrefs").apply { isAccessible = true }
            .get(AppPreferences) as SharedPreferences
        defaultPrefs.edit().putBoolean("first_run_complete", true).commit()
        val env = Environment("local", "http://127.0.0.1:9", "", "", "")
        ProfileHelper.setEnvironment(env)
        // This service is built before logout, so the check at the end can compare it with a later
        // one.
        val service = App.getVelnedexService(app)
        var loggedOut = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { loggedOut = true }
        }, IntentFilter(App.logoutAction))

        call("logout", null)
        // Logout work is posted to the main looper and runs only when it idles.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(loggedOut)
        assertFalse(App.getTokenManager(app).hasToken())
        assertNull(ProfileHelper.getProfileEmail(app))
        assertNull(AppPreferences.getString("some_setting", null))
        assertTrue(defaultPrefs.getBoolean("first_run_complete", false))
        assertEquals(AppLanguage.French, ProfileHelper.getCurrentLanguage())
        assertTrue(ProfileHelper.isCriticalAlertPermissionEnabled(app))
        // Setting the environment again rebuilds the service. It must be a new instance, so logout
        // dropped the cached one.
        ProfileHelper.setEnvironment(env)
        assertNotSame(service, App.getVelnedexService(app))
    }
}
