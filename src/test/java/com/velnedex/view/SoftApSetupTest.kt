package com.velnedex.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothAdapter
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvelio.android.monitor1.R
import com.velnedex.App
import com.velnedex.model.DeviceModel
import com.velnedex.view.components.PrimaryButton
import backend.BackendServer
import device.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** Soft-AP set-up from Flutter's addDevice, through "set up with Wi-Fi", to the attach screen, against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class SoftApSetupTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * These are getters, not stored values, so each read looks the service up again for the
     * current application.
     */
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))
    private lateinit var device: DeviceServer
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = signedInBackend(app)
        // Granted up front, so the flow runs without stopping at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        device = DeviceServer("instance-7", "HomeNet", "wpa2_psk", "CafeOpen", "open")
    }

    @After
    fun tearDown() {
        device.stop()
        backend.stop()
    }

    @Test
    fun pickedNetworkAndPasswordReachTheDeviceAndAttachGetsItsIds() {
        val (add, ctd, request) = startConnect()
        joinDeviceNetworkAndPick(ctd, "HomeNet")
        enterPassword(ctd, "garden-gate-42")
        // The connect screen finishes once the device has accepted the pushed network.
        waitFor { ctd.isFinishing }

        assertEquals("HomeNet", device.primarySsid())
        assertEquals("garden-gate-42", device.primaryPassphrase())
        // 10 is the result the connect screen gives on success. AddDeviceActivity started it with
        // request code 9.
        assertEquals(10, shadowOf(ctd).resultCode)
        // Robolectric does not pass a finished activity's result back by itself, so it is handed
        // over here.
        shadowOf(add).receiveResult(request, 10, shadowOf(ctd).resultIntent)
        // Runs the main-looper work due within 1.1 s, which is enough for the attach screen to be
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

        val attach = shadowOf(add).nextStartedActivity
        assertEquals(AttachDeviceActivity::class.java.name, attach.component?.className)
        assertEquals(DeviceServer.SERIAL, attach.getStringExtra("serial"))
        assertEquals("instance-7", attach.getStringExtra("instance"))
        assertEquals(DeviceModel.WIFI_SMOKE_CO, attach.getSerializableExtra("model"))
    }

    @Test
    fun rejectedPushOffersConnectAgainThenTheErrorScreenAfterMaxRetries() {
        val ctd = rejectedPush()
        // The first rejected push counts as retry 1. Two more retries then lead to the error
        // screen.
        assertEquals(1, ctd.viewModel.retryCount)
        retryUntilTheErrorScreenLogsTheSerial(ctd)
    }

    @Test
    fun deviceThatNeverAnswersStillGivesTheErrorScreenItsSerial() {
        val (_, ctd, _) = startConnect()
        // stop() clears device.host, so the value is kept first and put back afterwards.
        val host = System.getProperty("device.host")
        device.stop()
        System.setProperty("device.host", host) // nothing answers there now
        waitFor { connectivity.networkCallbacks.isNotEmpty() }
        // Robolectric joins no networks. onAvailable tells the app that its request for the device
        // network succeeded.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        waitFor { connectAgainLink(ctd) != null }
        // Nothing answered, so no id was read from the device; the error log must still carry the
        // serial.
        assertEquals(null, ctd.viewModel.deviceId)
        retryUntilTheErrorScreenLogsTheSerial(ctd)
    }

    @Test
    fun networkNamedLikeAHexEscapeIsListedAsItIs() {
        device.stop()
        // A network name starting with "0x" must show as typed, not be read as a hex value; the
        // row is looked up by that exact text.
        device = DeviceServer("instance-7", "0xGarage", "wpa2_psk")
        val (_, ctd, _) = startConnect()
        joinDeviceNetworkAndPick(ctd, "0xGarage")
    }

    @Test
    fun retryOnTheDeviceNetworkAfterARejectedPushSendsThePickedNetworkAgain() {
        val ctd = rejectedPush()
        // The phone is reported as already on the device's network, so the retry goes straight to
        // pushing the picked network again.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(device.ssid()) })
        tapConnectAgain(ctd)
        waitFor { ctd.viewModel.retryCount == 2 }
        // The retry keeps the network picked before the rejection.
        assertEquals("HomeNet", ctd.viewModel.rawSsid)
    }

    @Test
    fun pullToRefreshAfterComingBackConnectsToOneDeviceNetworkAndStops() {
        // The first scan is empty, so nothing is connected to before the screen is left and shown
        // again.
        wifi.setScanResults(emptyList())
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java, addDeviceIntent()).setup()
        // Leaves the screen and comes back to it, as a user returning to the app would.
        add.pause().stop().restart().resume()
        wifi.setScanResults(listOf(device.ssid(), "Lorvelio-WD-2401WD000999").map { ScanResult().apply { SSID = it; capabilities = "[ESS]" } })
        val swipe = add.get().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shadowOf(Looper.getMainLooper()).idle()

        // Drains every activity started for a result; request code 9 marks the connect screen.
        val connects = generateSequence { shadowOf(add.get()).nextStartedActivityForResult }.filter { it.requestCode == 9 }.toList()
        assertEquals(listOf(device.ssid()), connects.map { it.intent.getStringExtra("ssid") })
        // The spinner must stop once the refresh has started its one connect.
        assertFalse(swipe.isRefreshing)
    }

    /** HomeNet picked with a passphrase the device rejects, until the connect-again link shows. */
    private fun rejectedPush(): ConnectToDeviceActivity {
        val (_, ctd, _) = startConnect()
        joinDeviceNetworkAndPick(ctd, "HomeNet")
        enterPassword(ctd, "short")
        waitFor { connectAgainLink(ctd) != null }
        return ctd
    }

    private fun tapConnectAgain(ctd: ConnectToDeviceActivity) {
        // The link is a ClickableSpan inside the text, not a click listener on the view, so the
        // span's onClick is called directly.
        val link = connectAgainLink(ctd)!!
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
    }

    private fun retryUntilTheErrorScreenLogsTheSerial(ctd: ConnectToDeviceActivity) {
        // each retry asks for the device network again; the phone cannot join it
        repeat(2) {
            // The link shows again after each failed retry, and it must show before it can be
            // tapped.
            waitFor { connectAgainLink(ctd) != null }
            tapConnectAgain(ctd)
            waitFor { connectivity.networkCallbacks.isNotEmpty() }
            // Copied first, so a callback that unregisters itself does not change the collection
            // while it is being iterated.
            connectivity.networkCallbacks.toList().forEach { it.onUnavailable() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }

        // After the last allowed retry the connect screen opens the error screen instead of
        // offering the link again.
        val error = shadowOf(ctd).nextStartedActivity
        assertEquals(AddDeviceShowErrorActivity::class.java.name, error.component?.className)
        assertEquals("SomethingWentWrong", error.getStringExtra("errorType"))
        // The error screen is opened so that it sends its log to the backend.
        Robolectric.buildActivity(AddDeviceShowErrorActivity::class.java, error).setup()
        // errorLogs is filled on the server's thread, so it is read under the backend's lock.
        waitFor { synchronized(backend) { backend.errorLogs.isNotEmpty() } }
        assertEquals(DeviceServer.SERIAL, backend.errorLogs.single().get("device_serial_number").asString)
    }

    /** Flutter's addDevice for a Wi-Fi smoke alarm finds nothing over Bluetooth in 30 s; "set up with Wi-Fi" finds the device's network. */
    private fun startConnect(): Triple<AddDeviceActivity, ConnectToDeviceActivity, Intent> {
        val intent = addDeviceIntent()
        wifi.setScanResults(listOf(ScanResult().apply { SSID = device.ssid(); capabilities = "[ESS]" }))
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java, intent).setup().get()
        // Lets AddDeviceActivity handle the scan that lists the device's network and start the
        // connect screen.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(add).nextStartedActivityForResult
        // 9 is the connect screen's request code; the refresh test filters on the same code.
        assertEquals(9, request.requestCode)
        val ctd = Robolectric.buildActivity(ConnectToDeviceActivity::class.java, request.intent).setup().get()
        return Triple(add, ctd, request.intent)
    }

    /** The AddDeviceActivity intent that "set up with Wi-Fi" sends after a manual Bluetooth scan found nothing. */
    private fun addDeviceIntent(): Intent {
        val flutter = flutter("addDevice", hashMapOf("modelType" to "smokeCoWIFI", "manualFlow" to true))
        val scan = Robolectric.buildActivity(ScanForBLEActivity::class.java, shadowOf(flutter).nextStartedActivity).setup().get()
        // 31 s of fake time outlasts the 30 s Bluetooth scan, which finds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        scan.findViewById<View>(R.id.setupWithWifiView)!!.performClick()
        val noBle = Robolectric.buildActivity(NoBLEConnectWifiActivity::class.java, shadowOf(scan).nextStartedActivity).setup().get()
        noBle.findViewById<Button>(R.id.setup_with_wifi_button)!!.performClick()
        return shadowOf(noBle).nextStartedActivity
    }

    private fun joinDeviceNetworkAndPick(ctd: ConnectToDeviceActivity, ssid: String) {
        waitFor { connectivity.networkCallbacks.isNotEmpty() }
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        val list = ctd.findViewById<RecyclerView>(R.id.scanresults)!!
        // Waits until at least one row is laid out; a position whose row is not bound has no view
        // holder.
        waitFor { (0 until (list.adapter?.itemCount ?: 0)).any { list.findViewHolderForAdapterPosition(it) != null } }
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.ssid)!!.text == ssid }.performClick()
        // The password form appears only after a network is picked.
        waitFor { ctd.supportFragmentManager.findFragmentById(R.id.wifi_password_fragment)?.view != null }
    }

    private fun enterPassword(ctd: ConnectToDeviceActivity, password: String) {
        val form = ctd.supportFragmentManager.findFragmentById(R.id.wifi_password_fragment)!!.requireView()
        find(form, EditText::class.java)!!.setText(password)
        val button = find(find(form, PrimaryButton::class.java)!!, Button::class.java)!!
        // Sends a real tap, down then up at (1,1), which is inside the button.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        val sheet = ShadowDialog.getLatestDialog()
        repeat(2) { sheet.findViewById<View>(R.id.confirm_button)!!.performClick() } // save, then continue
    }

    private fun connectAgainLink(ctd: Activity): TextView? =
        ctd.findViewById<View>(R.id.connect_again_fragment)?.findViewById<TextView>(R.id.connect_again)?.takeIf { it.text.isNotEmpty() }

    /**
     * Depth-first search, root included; it returns the first view of the type in child order.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }
}
