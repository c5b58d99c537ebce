/*
 * Runs the add-device step: it either connects straight to a known device SSID or scans for Wi-Fi
 * networks and hands one of them to ConnectToDeviceActivity. onCreate copies the launch extras
 * into the AddDeviceViewModel, wires the swipe refresh, the scan button and two Rx subscriptions,
 * asks for location and network permissions when they are missing, and then calls startScan. Scan
 * results arrive through wifiScanReceiver, which is registered only when no SSID was passed; it is
 * unregistered on stop and destroy and registered again on restart. connectTo starts
 * ConnectToDeviceActivity with request code 9. onActivityResult reads that screen's extras back
 * into the view model and, on result code 10, shows the success state and moves on to
 * AttachDeviceActivity after a delay.
 */
package com.velnedex.view

import app.setup.ConnectAgainFragment
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.wifi.setup.AddDeviceViewModel
import com.velnedex.model.DeviceModel
import com.velnedex.model.SimpleScanResult
import com.lorvelio.android.monitor1.R
import app.analytics.Analytics
import app.analytics.Event
import app.analytics.Screen
import app.analytics.Status
import app.analytics.TextField
import app.model.AndroidVersionRange
import app.model.ConnectSequence
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.binding.ActivityAddDeviceBinding
import app.bridge.AppLogger
import app.bridge.targetSdkVersion
import app.setup2.BaseActivity
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AddDeviceActivity : BaseActivity() {
    private val log: Logger by lazy { LoggerFactory.getLogger(AddDeviceActivity::class.java) }
    /**
     * ViewModelProviders.of(this) scopes the instance to this activity, so the same view model and
     * its ssid, manualFlow and device fields outlive a configuration change.
     */
    private val viewModel: AddDeviceViewModel by lazy {
        ViewModelProviders.of(this).get(AddDeviceViewModel::class.java) }
    /**
     * Taken from the application context, which holds no reference to this activity.
     */
    private val wifiManager: WifiManager by lazy { applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    /**
     * Holds the state-flow subscription that hides progress. Both disposables are disposed in
     * onDestroy, after which a CompositeDisposable disposes anything added to it at once.
     */
    private var wifiDisposables = CompositeDisposable()
    private var stateDisposables = CompositeDisposable()
    /**
     * Set from the "addDeviceAndroid10" extra. Together with an API level of Q or higher, it picks
     * the branch in startScan that skips the Wi-Fi scan.
     */
    private var isAndroid10Flow = false
    private lateinit var binding: ActivityAddDeviceBinding
    /**
     * Kept so that hideConnectAgain can remove the panel and showConnectAgain can see whether one
     * is still shown. It stays null until the panel is first shown.
     */
    private var connectAgainFragment: ConnectAgainFragment? = null

    override fun getScreenName(): String =
            Screen.ADD_DEVICE.value

    /**
     * DOWN returns true so that UP is delivered; only UP runs the scan, a cancelled touch does not.
     */
    private fun onScanTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The click is recorded before the scan starts, using the button's current label
                // as the control text.
                Analytics.trackControlEvent(
                    getScreenName(),
                    TextField.TEXT_FIELD.value,
                    binding.scanAgainButton.getPrimaryButtonText(),
                    Event.CLICKED.value,
                    controlState = Status.ACTIVE.value
                )
                AppLogger.logDebug(logTag, log, "scan again...called", true)
                scanOrConnect()
            }
            else -> {
                // MOVE, CANCEL and any other action go to the activity's own onTouchEvent, and its
                // result is returned.
                return super.onTouchEvent(event)
            }
        }
        return false
    }

    private val wifiScanReceiver = object : BroadcastReceiver() {
        @SuppressLint("CheckResult")
        override fun onReceive(c: Context, intent: Intent) {
            try {
                // Returns the latest results the system holds, which can come from a scan this
                // activity did not start.
                val scanResults = wifiManager.getScanResults()
                // The filtered list drives both the empty view and the connect loop below; an
                // empty list shows the empty view and connects nothing.
                val scanResultAvailable = viewModel.filterWifiScanResults(scanResults)
                showEmptyState(scanResultAvailable)

                // In the manual flow the first result connects and the loop ends there, so one
                // ConnectToDeviceActivity is launched. Outside the manual flow only the result
                // whose SSID matches the saved one connects.
                for (result in scanResultAvailable) {
                    viewModel.ssid?.let {
                        if (viewModel.manualFlow || result.ssid == it) {
                            connectTo(result.ssid, result.security)
                            if (viewModel.manualFlow) {
                                break
                            }
                        }
                    } ?: run {
                        // With no saved SSID and manualFlow false, no result connects, and the
                        // list only toggles the empty view.
                        if (viewModel.manualFlow) {
                            connectTo(result.ssid, result.security)
                            break
                        }
                    }
                }
            } catch (e: RemoteException) {
                // A failed read is shown as an empty result, so the empty view appears.
                AppLogger.logError(logTag, log, "remoteException", e, true)
                showEmptyState(emptyList())
            }
            // Hides the spinners after both a normal result and a RemoteException.
            binding.scanProgress.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Called only after result code 10, once readDeviceExtras has filled serial, instance and
     * model. Those view-model values are forwarded as extras, and finish() removes this screen
     * from the back stack.
     */
    private fun attachDeviceActivity() {
        AppLogger.logDebug(logTag, log, "attachDeviceActivity()", true)
        // The delay is attachDelayMs + 1000, so 10 + 1000 = 1010 ms. A Handler built with no
        // Looper posts to the calling thread's looper, which here is the main thread of
        // onActivityResult.
        Handler().postDelayed(
                {
                    val intent = Intent(this@AddDeviceActivity,
                            AttachDeviceActivity::class.java)
                    intent.putExtra("manualFlow", viewModel.manualFlow)
                    intent.putExtra("ssid", viewModel.ssid)
                    intent.putExtra("serial", viewModel.serialNumber)
                    intent.putExtra("instance", viewModel.instance)
                    intent.putExtra("model", viewModel.deviceModel)
                    startActivity(intent)
                    finish()
                },
                attachDelayMs + 1000
        )
    }

    private fun showEmptyState(scanResultAvailable: List<SimpleScanResult>) {
        if (scanResultAvailable.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
        }
    }

    /**
     * The field still points at the removed fragment. Once it is detached, its activity is null,
     * so the next showConnectAgain adds a fresh panel.
     */
    private fun hideConnectAgain() {
        binding.connectAgainContainer.visibility = View.GONE
        connectAgainFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * requestCode travels inside the fragment and comes back through the view model's result flow.
     * The onCreate subscriber restarts the scan only for "connectAndroid10Scan".
     */
    fun showConnectAgain(requestCode: String) {
        // A new fragment is added only when none is held or the held one is not visible;
        // this stops stacking duplicate connect-again panels.
        if (connectAgainFragment?.activity == null || connectAgainFragment?.isVisible == false) {
            binding.connectAgainContainer.visibility = View.VISIBLE
            connectAgainFragment = ConnectAgainFragment.newInstance(ConnectSequence.ADD_DEVICE, requestCode)
            connectAgainFragment?.let {
                // Added to the back stack, so the transaction can be popped like a screen.
                supportFragmentManager.beginTransaction()
                        .add(R.id.connect_again_fragment, it).addToBackStack(null).commit()
            }
        }
    }

    /**
     * Used only by the swipe refresh. It hides the progress spinner as well, leaving the refresh
     * indicator as the only progress shown. It returns false when the system refuses to start a
     * scan.
     */
    private fun startWifiScan(): Boolean {
        binding.emptyView.visibility = View.GONE
        binding.scanProgress.visibility = View.GONE
        return wifiManager.startScan()
    }

    /**
     * With a known SSID, no scan runs: it calls connectTo(ssid, null) and returns true. Otherwise
     * it shows the spinner, hides the header and empty view, and returns startScan's result from
     * inside run. For example, ssid "X" leads straight to ConnectToDeviceActivity, while a null
     * ssid waits for wifiScanReceiver.
     */
    private fun scanOrConnect(): Boolean {
        viewModel.ssid?.let {
            connectTo(it, null)
        } ?: kotlin.run {
            binding.emptyView.visibility = View.GONE
            binding.resultsHeader.visibility = View.GONE
            binding.scanProgress.visibility = View.VISIBLE

            return wifiManager.startScan()
        }

        return true
    }

    /**
     * Posted to the UI thread. With attached true, the title, subtitle and spinner are hidden and
     * the success image and text are shown.
     */
    private fun showWifiResult(attached: Boolean) {
        runOnUiThread {
            binding.scanProgress.visibility = View.GONE
            binding.scanSubtitle.visibility = View.GONE
            binding.scanTitle.visibility = View.GONE
            binding.scanTitle.visibility = View.GONE
            binding.wifiSuccessImage.visibility = if (attached) View.VISIBLE else View.GONE
            binding.wifiSuccessText.visibility = if (attached) View.VISIBLE else View.GONE
        }
    }

    /**
     * There are three cases. On Q or higher in the Android 10 flow, manual mode lets
     * connectToDevice supply an SSID to connectTo and shows the connect-again panel on failure.
     * Non-manual mode connects to the saved SSID, or does nothing when there is none. Every other
     * case goes through scanOrConnect, and a false result is only logged.
     */
    private fun startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAndroid10Flow) {
            if (viewModel.manualFlow) {
                connectToDevice(null, null, { ssid -> connectTo(ssid, null) }, { showConnectAgain("connectAndroid10Scan") }
                )
            } else {
                viewModel.ssid?.let {
                    connectTo(it, null)
                }
            }
        } else {
            if (!scanOrConnect()) {
                AppLogger.logWarn(logTag, log, "wifi scan failed", true)
            }
        }
    }

    private fun refreshScan() {
        AppLogger.logDebug(logTag, log, "swiperefresh...called", true)

        // The refresh indicator is reset here when the scan can't start; on success the scan
        // results reset it.
        if (!startWifiScan()) {
            binding.swipeRefresh.isEnabled = true
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * The SSID is stored first, so later scan results and the attach step read the network picked
     * here.
     */
    fun connectTo(ssid: String, security: String?) {
        viewModel.ssid = ssid

        // Both the device's API level and the app's target SDK must be Q or higher. Only then are
        // the Android 10 flag and manualFlow sent. The older branch sends the scan's security type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion(this) >= Build.VERSION_CODES.Q) {
            val intent =
                Intent(this@AddDeviceActivity, ConnectToDeviceActivity::class.java)
                    .putExtra("ssid", ssid).putExtra("model", viewModel.deviceModel)
                    .putExtra("addDeviceAndroid10", true)
                    .putExtra("manualFlow", viewModel.manualFlow)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 9 is matched in onActivityResult. CLEAR_TOP with SINGLE_TOP reuses a
            // ConnectToDeviceActivity that is already on top instead of stacking a second one.
            startActivityForResult(
                intent,
                9
            )
        } else {
            val intent =
                Intent(this@AddDeviceActivity, ConnectToDeviceActivity::class.java).putExtra(
                    "model",
                    viewModel.deviceModel
                ).putExtra("ssid", ssid).putExtra("security", security)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivityForResult(
                intent,
                9
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        // The binding is made from childView only after setContentView has inflated the layout.
        binding = ActivityAddDeviceBinding.bind(childView)

        setToolbarTitle("")

        // The view-model fields are filled before the subscriptions and startScan, because both
        // read them.
        viewModel.locationId = intent.getStringExtra("locId")
        viewModel.initial = intent.getBooleanExtra("isInitial", false)
        viewModel.ssid = intent.getStringExtra("ssid")
        isAndroid10Flow = intent.getBooleanExtra("addDeviceAndroid10", false)
        // For example, addDeviceAndroid10 = true gives GREATER_THAN_9, and a missing extra gives
        // LESS_THAN_OR_EQUAL_TO_9.
        viewModel.androidVersion = if (isAndroid10Flow) AndroidVersionRange.GREATER_THAN_9 else AndroidVersionRange.LESS_THAN_OR_EQUAL_TO_9
        viewModel.manualFlow = intent.getBooleanExtra("manualFlow", false)
        showToolbarLogo(false)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel.deviceModel = intent.getSerializableExtra("model") as DeviceModel?

        stateDisposables.add(
                viewModel.getResultFlow().observeOn(AndroidSchedulers.mainThread()).subscribe ({ (retry, requestCode, _) ->
                    if (retry) {
                        hideConnectAgain()
                        if (requestCode == "connectAndroid10Scan") {
                            startScan()
                        }
                    }
                }))

        // Any emission of the state flow hides the progress, whatever its value.
        wifiDisposables.add(
            viewModel.getStateFlow().observeOn(AndroidSchedulers.mainThread())
                .subscribe { hideProgress() })

        binding.swipeRefresh.setOnRefreshListener { refreshScan() }
        binding.scanAgainButton.setTouchListener(::onScanTouch)

        // The network list and scan receiver are needed only when no SSID was passed, since a
        // known SSID is connected without scanning.
        if (viewModel.ssid == null) {
            binding.networkList.layoutManager = LinearLayoutManager(this)
            registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        }

        // Both permissions are requested when either one is missing, under request code 45. Below
        // M, the check is skipped and scanning starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_NETWORK_STATE ) != PackageManager.PERMISSION_GRANTED
                    )
        ) {
            val permissions = arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CHANGE_NETWORK_STATE
            )
            permissions.let {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        shouldShowRequestPermissionRationale(android.Manifest.permission.CHANGE_NETWORK_STATE))
                {
                    // Cancel in the rationale dialog finishes the screen without asking again.
                    AlertDialog.Builder(this)
                            .setTitle(R.string.permission_required)
                            .setMessage(R.string.add_device_need_location_permission)
                            .setPositiveButton(R.string.ok_text) { _, _ ->
                                ActivityCompat.requestPermissions(this, permissions, 45)
                            }
                            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                            .show()
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 45)
                }
                // Skips startScan here; onRequestPermissionsResult calls it once the permission is
                // granted.
                return
            }
        }

        startScan()
    }

    /**
     * A null intent sets every field, including ssid, to null. devId is read with a safe cast, so
     * a value that is not a Long becomes null.
     */
    fun readDeviceExtras(intent: Intent?) {
        viewModel.deviceModel = intent?.getSerializableExtra("model") as DeviceModel?
        viewModel.deviceId = intent?.extras?.get("devId") as? Long
        viewModel.serialNumber = intent?.getStringExtra("serial")
        viewModel.instance = intent?.getStringExtra("instance")
        viewModel.pairing = intent?.getStringExtra("pairing")
        viewModel.token = intent?.getStringExtra("token")
        viewModel.ssid = intent?.getStringExtra("ssid")
        viewModel.wifiPassword = intent?.getStringExtra("selected_passphrase")
    }

    /**
     * For example, request 9 with result 19 stores the returned extras and stops there. Request 9
     * with result 10 reads the extras twice, shows the success state and schedules
     * AttachDeviceActivity. RESULT_OK (-1) finishes this screen, and 18 goes back through
     * onBackPressed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 9 is the ConnectToDeviceActivity started by connectTo()
        if (requestCode == 9) {
            readDeviceExtras(data)
            if (resultCode == 19) {
                return
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            finish()
        } else if (resultCode == 18) {
            onBackPressed()
        } else if (resultCode == 10) {
            readDeviceExtras(data)
            showWifiResult(true)
            attachDeviceActivity()
        }
    }

    /**
     * The disposables are disposed before the receiver is unregistered. Unlike onStop, this
     * catches any Exception, because onStop or a known SSID can leave the receiver unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        wifiDisposables.dispose()
        stateDisposables.dispose()
        AppLogger.logDebug(logTag, log, "onDestroy called", true)
        try {
            if (wifiScanReceiver != null) {
                unregisterReceiver(wifiScanReceiver)
            }
        } catch (e: Exception) {
            // The receiver may not be registered
        }
    }

    /**
     * Home clears the whole task and starts LorvelioFlutterActivity instead of returning to the
     * previous screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent(this, LorvelioFlutterActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, fine location, is checked. This resumes through startScan, as
        // onCreate does without a prompt.
        if (requestCode == 45 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            // Any other outcome ends the screen, including a denial, a cancelled request that
            // returns empty results, or another request code.
            Toast.makeText(this, "Error, location permissions needed", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Result code 18 from ConnectToDeviceActivity also arrives here.
     */
    override fun onBackPressed() {
        if (!handleBackPressed()) {
            finish()
        }
    }

    /**
     * The receiver registered in onCreate, when no SSID was passed, is registered again when the
     * screen comes back, as it is unregistered on every stop.
     */
    override fun onRestart() {
        super.onRestart()
        // Reads the launch extra rather than viewModel.ssid, which connectTo and readDeviceExtras
        // change. This matches the registration condition in onCreate.
        if (intent.getStringExtra("ssid") == null) {
            registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        }
    }

    /**
     * Unregisters on every stop, so scan results that come while another screen is on top start
     * nothing; onRestart registers the receiver again.
     */
    override fun onStop() {
        super.onStop()
        try {
            if (wifiScanReceiver != null) {
                unregisterReceiver(wifiScanReceiver)
            }
        } catch (e: IllegalArgumentException) {
            // The receiver may not be registered
        }
    }

    companion object {
        /**
         * The tag passed with every AppLogger call in this class.
         */
        val logTag = "AD__AddDevice"

        /** The add-device screen keeps no state between set-ups, so there is nothing to clear. */
        fun reset() {
        }
    }

    /**
     * Added to 1000 in attachDeviceActivity, for a total wait of 1010 ms.
     */
    val attachDelayMs = 10L
}
