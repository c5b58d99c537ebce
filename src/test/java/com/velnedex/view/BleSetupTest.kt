package com.velnedex.view

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bridge.DefaultBrand
import app.bridge.ProfileHelper
import backend.BackendServer
import blufi.espressif.device.ProvisioningDevice
import com.lorvelio.android.monitor1.R
import com.velnedex.App
import com.velnedex.model.DeviceModel
import com.velnedex.model.Environment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testsupport.AndroidKeyStoreStandIn
import java.time.Duration
import java.util.TimeZone

/** BLE set-up: Flutter's addDevice opens the scan, the picked monitor is provisioned over BluFi. */
@RunWith(RobolectricTestRunner::class)
class BleSetupTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val devices = mutableListOf<ProvisioningDevice>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // A fixed ANDROID_ID, so anything the app derives from it is the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "b1e2c3d4e5f60719")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Points the API at this class's backend. The IoT host set here is the one asserted in the
        // Iris test, region included.
        ProfileHelper.setEnvironment(Environment("dev", backend.baseUrl(), "", "a1b2.iot.eu-west-1.example.com", ""))
        // Saves the class's token so the app's requests are signed in.
        App.getTokenManager(app).saveToken(token)
    }

    @After
    fun tearDown() {
        // Every simulated device made by device() is powered off so none carries into the next
        // test.
        devices.forEach { it.powerOff() }
        // null restores the JVM's default time zone after a test that changed it.
        TimeZone.setDefault(null)
    }

    companion object {
        // one backend for the class: the app's API client (ServiceGenerator) outlives each test's App
        private val backend = BackendServer()
        /**
         * Issued once, as the backend is shared by every test in the class.
         */
        private val token = backend.issueToken()

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    @Test
    fun qrSerialAdvertisedAmongOthersOpensProvisioningOfThatDevice() {
        val scan = scanFromFlutter(mapOf("qrCode" to "A1B2C3-0812", "manualFlow" to false))
        // Same "-0812" ending but a different serial, so this device must not be picked.
        advertise(scan, "AA:00:00:00:00:01", "Alarm one", "Z9Y8X7-0812")
        // its serial field is padded with 0xFF bytes
        advertise(scan, "AA:00:00:00:00:02", "Alarm two", "A1B2C3-0812", padding = 3)
        idle(1)

        // The padded device is picked and given the unpadded serial, so the 0xFF padding is
        // ignored in the match.
        val next = shadowOf(scan).nextStartedActivity
        assertEquals(ConnectToBLEDeviceActivity::class.java.name, next.component?.className)
        assertEquals("AA:00:00:00:00:02", next.getParcelableExtra<BluetoothDevice>("KEY_BLE_DEVICE")?.address)
        assertEquals("A1B2C3-0812", next.getStringExtra("serial"))
        assertEquals(DeviceModel.BLE_SMOKE_CO, next.getSerializableExtra("model"))
        assertEquals(false, next.getBooleanExtra("manualFlow", true))
    }

    @Test
    fun manualFlowListsCompatibleDevicesAndAnotherModelIsConfirmedFirst() {
        // Three devices advertise but only the first two are listed for smokeCoBLE.
        val scan = scanFromFlutter(mapOf("modelType" to "smokeCoBLE", "manualFlow" to true))
        advertise(scan, "AA:00:00:00:00:01", "Alarm one", "S1-0812")
        advertise(scan, "AA:00:00:00:00:02", "Alarm two", "S2-0012")
        advertise(scan, "AA:00:00:00:00:03", "Leak", "W1-1811")
        idle(1)

        val list = scan.findViewById<RecyclerView>(R.id.recycler_view)!!
        // A RecyclerView creates no rows until measured and laid out, here at 320 by 470 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 470)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Serial: S1-0812", "Serial: S2-0012"), rows.map { it.findViewById<TextView>(R.id.serial)!!.text.toString() })

        // The second row is a different model from the one chosen, so a confirmation dialog comes
        // first. The model passed on is then BLE_SMOKE.
        rows[1].performClick()
        idle(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("You selected a Smoke & CO Alarm, but the device found is a Smart Smoke Alarm.",
            dialog.findViewById<TextView>(R.id.you_selected)!!.text.toString())
        // The dialog's button is driven with a touch down and up rather than performClick.
        release(dialog.findViewById(R.id.primary_button)!!)
        idle(1)

        val next = shadowOf(scan).nextStartedActivity
        assertEquals("AA:00:00:00:00:02", next.getParcelableExtra<BluetoothDevice>("KEY_BLE_DEVICE")?.address)
        assertEquals(DeviceModel.BLE_SMOKE, next.getSerializableExtra("model"))
    }

    @Test
    fun withoutQrCodeOrManualFlowCompatibleDevicesAreListed() {
        val scan = scanFromFlutter(mapOf("modelType" to "smokeCoBLE", "manualFlow" to false))
        advertise(scan, "AA:00:00:00:00:01", "Alarm one", "S1-0812")
        idle(1)

        assertEquals(1, scan.findViewById<RecyclerView>(R.id.recycler_view)!!.adapter!!.itemCount)
    }

    @Test
    fun qrDeviceNotFoundWithinThreeSecondsShowsTheBluetoothErrorScreen() {
        val scan = scanFromFlutter(mapOf("qrCode" to "A1B2C3-0812", "manualFlow" to false))
        advertise(scan, "AA:00:00:00:00:01", "Alarm one", "Z9Y8X7-0812")
        // Four seconds is past the three-second search limit for the QR serial.
        idle(4)

        val error = shadowOf(scan).nextStartedActivity
        assertEquals(AddDeviceShowErrorActivity::class.java.name, error.component?.className)
        assertEquals("BLEError", error.getStringExtra("errorType"))
        assertEquals("A1B2C3-0812", error.getStringExtra("serial"))
    }

    @Test
    fun irisIsProvisionedWithTheChosenNetworkAndAttachGetsItsSerialAndInstance() {
        // A fixed offset all year, so the asserted time_zone does not depend on the date.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")) // UTC-5, no summer time
        // This user supplies the "7" and "rt-1" later found in the device's user info.
        flutter("updateUser", """{"id":"7","access_token":"$token","refresh_token":"rt-1","id_token":"it-1"}""")
        // Two networks, one open with an empty password; HomeNet is the one picked by provision().
        val iris = device("AA:00:00:00:00:09", "40241234567890").addNetwork("CafeOpen", -70, "").addNetwork("HomeNet", -40, "secret123")
        val ble = provision(iris, mapOf("qrCode" to "40241234567890", "manualFlow" to false, "model" to "IRIS-1"))
        enterPassword(ble, "secret123")
        val attach = idleUntil(30) { shadowOf(ble).nextStartedActivity }

        assertEquals(AttachDeviceActivity::class.java.name, attach.component?.className)
        assertEquals("40241234567890", attach.getStringExtra("serial"))
        assertEquals(iris.instanceId, attach.getStringExtra("instance"))
        assertEquals("HomeNet", iris.staSsid)
        assertEquals("secret123", iris.staPassword)
        // The device's nonce must come back signed with the backend's key.
        assertEquals(backend.sign(iris.nonce), iris.signedNonce)
        assertEquals("40241234567890", iris.deviceName)
        assertEquals("a1b2.iot.eu-west-1.example.com", iris.environment.getString("host"))
        // The region is the part of the IoT host set in setUp.
        assertEquals("eu-west-1", iris.environment.getString("region"))
        assertEquals("7", iris.userInfo.getString("user_id"))
        assertEquals("rt-1", iris.userInfo.getString("refresh_token"))
        assertEquals("UTC+05:00", iris.userInfo.getString("time_zone"))
    }

    @Test
    fun wrongPasswordAsksForThePasswordAgainAndASecondOneIsReported() {
        val alarm = device("AA:00:00:00:00:05", "B7C8D9-0812").addNetwork("HomeNet", -40, "secret123")
        val ble = provision(alarm, mapOf("qrCode" to "B7C8D9-0812", "manualFlow" to false))
        // One character off the device's "secret123", so the device does not join.
        enterPassword(ble, "secret124")
        val error = idleUntil(10) {
            ble.findViewById<View>(R.id.wifi_password_fragment)!!.findViewById<TextView>(R.id.error_text)?.takeIf { it.isShown }
        }

        assertEquals("Incorrect password, please try again.", error.text.toString())
        assertEquals("secret124", alarm.staPassword)
        assertTrue(!alarm.joined)

        // A second wrong password opens the reporting dialog and sends a WrongPassword error log.
        enterPassword(ble, "secret125")
        idleUntil(10) { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.error_reporting_comment) }
        // errorLogs is read under the backend's monitor, as it may change while the looper runs.
        val log = idleUntil(10) { synchronized(backend) { backend.errorLogs.lastOrNull { it.get("error_code").asString == "WrongPassword" } } }
        assertEquals("B7C8D9-0812", log.get("device_serial_number").asString)
    }

    @Test
    fun deviceErrorIsRetriedOnceThenShowsTheErrorScreen() {
        val alarm = device("AA:00:00:00:00:06", "C1C2C3-0812").addNetwork("HomeNet", -40, "secret123")
        // Both connection attempts fail: the first try plus its one retry, hence connections == 2
        // below.
        alarm.failWith(ProvisioningDevice.ERROR_AUTH, 2)
        // No network is picked, since the error comes before any network list.
        val ble = provision(alarm, mapOf("qrCode" to "C1C2C3-0812", "manualFlow" to false), pickNetwork = null)
        val error = idleUntil(10) { shadowOf(ble).nextStartedActivity }

        assertEquals(AddDeviceShowErrorActivity::class.java.name, error.component?.className)
        assertEquals("SomethingWentWrong", error.getStringExtra("errorType"))
        assertEquals("AUTH_ERROR(1)", error.getStringExtra("ERROR_DESCRIPTION"))
        assertEquals(2, alarm.connections)

        // the error screen's second tip has its text, and "Need help?" opens the brand's help page
        val help = Intent(Intent.ACTION_VIEW, Uri.parse(DefaultBrand.getDefaultBrand().helpUrl))
        // Registers an activity for the help link so the intent resolves when the span is clicked.
        shadowOf(app.packageManager).addResolveInfoForIntent(help, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val screen = Robolectric.buildActivity(AddDeviceShowErrorActivity::class.java, error).setup().get()
        assertEquals(app.getString(R.string.something_went_wrong_troubleshooting_steps2),
            screen.findViewById<View>(R.id.section_text2)!!.findViewById<TextView>(R.id.suggestionText)!!.text.toString())
        val tip = screen.findViewById<View>(R.id.section_text)!!.findViewById<TextView>(R.id.suggestionText)!!
        (tip.text as Spanned).getSpans(0, tip.text.length, ClickableSpan::class.java).single().onClick(tip)
        assertEquals(help.data, shadowOf(screen).nextStartedActivity.data)
    }

    @Test
    fun linkLostAfterTheSignatureShowsTheErrorScreen() {
        val alarm = device("AA:00:00:00:00:07", "D1D2D3-0812").addNetwork("HomeNet", -40, "secret123")
        val ble = provision(alarm, mapOf("qrCode" to "D1D2D3-0812", "manualFlow" to false))
        // The GATT link drops after provision() has already run the signature step.
        shadowOf(ble.intent.getParcelableExtra<BluetoothDevice>("KEY_BLE_DEVICE")).simulateGattConnectionChange(19, BluetoothProfile.STATE_DISCONNECTED)
        val error = idleUntil(5) { shadowOf(ble).nextStartedActivity }

        assertEquals(AddDeviceShowErrorActivity::class.java.name, error.component?.className)
    }

    /**
     * Added to devices so tearDown powers it off; the device signs with the backend's key.
     */
    private fun device(address: String, serial: String) = ProvisioningDevice(address, serial, backend::sign).powerOn().also { devices += it }

    /** Scans for [device] from Flutter's addDevice, opens ConnectToBLEDeviceActivity with it and picks "HomeNet". */
    private fun provision(device: ProvisioningDevice, args: Map<String, Any>, pickNetwork: String? = "HomeNet"): ConnectToBLEDeviceActivity {
        val scan = scanFromFlutter(args)
        advertise(scan, device.address, "Monitor", device.serial)
        idle(1)
        val ble = Robolectric.buildActivity(ConnectToBLEDeviceActivity::class.java, shadowOf(scan).nextStartedActivity).setup().get()
        if (pickNetwork == null) return ble
        // Waits up to 25 seconds for the device's Wi-Fi list to fill.
        val list = idleUntil(25) { ble.findViewById<RecyclerView>(R.id.scanresults)!!.takeIf { it.adapter!!.itemCount > 0 } }
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 470)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.ssid)!!.text == pickNetwork }.performClick()
        idle(1)
        return ble
    }

    /** Types the password, releases Continue, saves the network on the sheet and continues. */
    private fun enterPassword(ble: ConnectToBLEDeviceActivity, password: String) {
        val form = ble.findViewById<View>(R.id.wifi_password_fragment)!!
        form.findViewById<EditText>(R.id.edittext)!!.setText(password)
        release(form.findViewById(R.id.primary_button)!!)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.confirm_button)!!.performClick()
        sheet.findViewById<Button>(R.id.confirm_button)!!.performClick()
        idle(1)
    }

    private fun scanFromFlutter(args: Map<String, Any>): ScanForBLEActivity {
        val flutter = flutter("addDevice", HashMap(args))
        return Robolectric.buildActivity(ScanForBLEActivity::class.java, shadowOf(flutter).nextStartedActivity).setup().get()
    }

    /** The monitor at [address] advertises [serial] (then [padding] 0xFF bytes) as service data and "not yet commissioned" as manufacturer data. */
    private fun advertise(scan: ScanForBLEActivity, address: String, name: String, serial: String, padding: Int = 0) {
        val remote = adapter.getRemoteDevice(address)
        shadowOf(remote).setName(name)
        val serialBytes = serial.toByteArray() + ByteArray(padding) { 0xFF.toByte() }
        // Each advertising structure is length, type, then data, where the length counts the type
        // byte. So the service-data length is the serial length plus 3 (type and two UUID bytes).
        // For "A1B2C3-0812" with 3 padding bytes that is 11 + 3 + 3 = 17.
        val record = byteArrayOf(2, 0x01, 0x06, (serialBytes.size + 3).toByte(), 0x16, 0x1C, 0x18) + serialBytes +
            byteArrayOf(6, 0xFF.toByte(), 0x4C, 0x05, 0x00, 0x01, 0x00)
        // parseFromBytes is a hidden API, so it is reached by reflection.
        val scanRecord = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ClassParameter.from(ByteArray::class.java, record))
        val result = ScanResult(remote, scanRecord, -55, SystemClock.elapsedRealtimeNanos())
        // A copy of the callbacks, so a callback that stops the scan does not change the set being
        // iterated.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun release(button: View) {
        // Down at time 0 and up 10 ms later, both at (1, 1) inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper in 100 ms steps, half as fast as real time so the backend can answer, until [value] gives non-null. */
    private fun <T : Any> idleUntil(seconds: Int, value: () -> T?): T {
        // seconds × 10 steps of 100 ms. For example, 10 gives 100 steps: 10 s of looper time and
        // about 5 s of real sleep.
        repeat(seconds * 10) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // One last check after the final step before failing.
        return value() ?: throw AssertionError("nothing after $seconds s")
    }
}
