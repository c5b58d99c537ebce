package com.velnedex.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.lifecycle.l0_2
import androidx.recyclerview.widget.LinearLayoutManager

import app.scan.adapter.SimpleScanAdapter
import analytics.Screen
import app.setup2.BaseActivity
import connection.RemoteSetup
import app.binding.ConnectToDeviceBinding
import app.setup.ConnectAgainFragment
import app.setup.WifiPasswordFragment
import lorvelio.secure.AppPreferences
import setup.ConnectSequence
import setup.SetupState
import app.bridge.AppLogger
import app.bridge.DialogHelper
import app.wifi.setup.WifiSetupViewModel

import com.velnedex.App
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.DeviceModel
import com.velnedex.model.SimpleScanResult

import com.lorvelio.android.monitor1.R

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ConnectToDeviceActivity : BaseActivity(), RemoteSetup.Listener {

    private lateinit var binding: ConnectToDeviceBinding

    val viewModel: WifiSetupViewModel by lazy { l0_2.b(this).a(WifiSetupViewModel::class.java) }
    private val disposables: ek.a_2 = ek.a_2()
    private val stateDisposables: ek.a_2 = ek.a_2()
    private val wifiDisposables: ek.a_2 = ek.a_2()
    private val connectDisposables: ek.a_2 = ek.a_2()
    /**
     * This is the delay, in ms, before the error screen opens and this activity finishes.
     */
    private val retryDelayMs: Long = 10
    /**
     * 100 * 1000 ms is 100 seconds.
     */
    private val connectTimeoutMs: Long = 100 * 1000
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    val connectWifiMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_connect_wifi)
        } else {
            getString(R.string.msg_connect_wifi)
        }
    }
    val connectFailureMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE.code) {
            getString(R.string.msg_connect_failure_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val wifiFetchMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE.code) {
            getString(R.string.msg_wifi_fetch_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val wifiPushMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_wifi_push_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val wifiPushFailureMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_wifi_push_failure_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val registerWifiMessage: String by lazy {
        if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_register_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    private val logger: Logger by lazy { LoggerFactory.getLogger(ConnectToDeviceActivity::class.java) }

    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing network-info extra makes this cast throw. The receiver is registered only
            // below Android Q, in onStart.
            val networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo
            val detailedState = networkInfo.detailedState
            AppLogger.logDebug(TAG, logger, "NSC - $detailedState info: $networkInfo", true)

            // A poor-link check with poor-network avoidance on may make the system drop the device
            // network, which has no internet. The user is offered wifi settings, and this activity
            // finishes either way.
            if (detailedState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                if (viewModel.isPoorNetworkAvoidanceEnabled(context)) {
                    AppLogger.logDebug(TAG, logger, "Poor network avoidance is ENABLED", true)
                    androidx.appcompat.app.a_2.a_3(this@ConnectToDeviceActivity).p(getString(R.string.error_title))
                            .h(getString(R.string.disable_wifi_settings)).j(getString(R.string.try_anyway), null)
                            .m(getString(R.string.action_settings)) { _, _ ->
                                val enableNetworkIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                if (packageManager.resolveActivity(enableNetworkIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    startActivity(enableNetworkIntent)
                                }
                                finish()
                            }.s().setCanceledOnTouchOutside(false)
                }
            }
            // Only a fully connected state moves the flow on. Intermediate states are just logged.
            if (detailedState == NetworkInfo.DetailedState.CONNECTED && networkInfo.isConnected) {
                viewModel.onWifiConnected()
            }
        }
    }

    fun hideConnectAgainFragment() {
        binding.connectAgainContainer.visibility = View.GONE
        connectAgainFragment?.let {
            j0().p().n(it).h()
        }
    }

    fun hidePasswordFragment() {
        binding.wifiPasswordContainer.visibility = View.GONE
        passwordFragment?.let {
            j0().p().n(it).h()
        }
        passwordFragment = null

    }

    private var passwordFragment: WifiPasswordFragment? = null
    private var connectAgainFragment: ConnectAgainFragment? = null

    /**
     * The retry prompt counts as showing only while its fragment exists, T1() is non-null and c2()
     * is true.
     */
    val isConnectAgainShowing: Boolean
        get() = connectAgainFragment?.T1() != null && connectAgainFragment?.c2() == true

    override fun onNetworkAvailable(ssid: String) {
        // remove the time out callbacks
        mainHandler.removeCallbacksAndMessages(null)
        AppLogger.logDebug(TAG, logger, "onAvailable...." + ssid, true)
    }

    override val screenName: String
        get() =
            Screen.CONNECT_TO_DEVICE.tag()


    fun showPasswordFragment(ssid: String, rawSsid: String?, secMode: String?) {
        binding.wifiPasswordContainer.visibility = View.VISIBLE

        passwordFragment = WifiPasswordFragment.newInstance(ssid, rawSsid, secMode ?: "")
        passwordFragment?.also {
            j0().p().b(R.id.wifi_password_fragment, it).g(null).h()
        }

    }

    fun showAddDeviceConnectionError(errorDescription: String) {
        AppLogger.logDebug(TAG, logger, "showAddDeviceConnectionErrorActivity()", true)
        // The error screen opens after a short delay, then this activity finishes. CLEAR_TOP drops
        // anything above an existing copy of the error activity.
        Handler().postDelayed({
            val errorActivity = AddDeviceShowErrorActivity.newIntent(this)
            errorActivity.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("model", viewModel.device)
                putExtra("manualFlow", viewModel.isConfigApplied)
                putExtra("ssid", viewModel.deviceSsid)
                putExtra("ERROR_DESCRIPTION", errorDescription)
                putExtra("serial", viewModel.connectedSsid)
            }
            startActivity(errorActivity)
            setResult(RESULT_OK)
            finish()
        }, retryDelayMs)
    }

    fun showConnectAgain(operationType: String) {
        // Failures can arrive after teardown. Touching the fragment manager or the binding then
        // would fail.
        if (isDestroyed)
            return
        AppLogger.logDebug(TAG, logger, "connectAgainCount :${viewModel.retryCount}")
        // Once the retry count reaches maxRetries, the retry prompt stops and the error screen is
        // shown instead. The count goes up only when the prompt is actually offered.
        if (viewModel.retryCount >= viewModel.maxRetries) {
            handleWifiNotFound()
            return
        }

        viewModel.retryCount++

        binding.progressBar.visibility = View.GONE
        binding.statusText.visibility = View.GONE
        // A new fragment is added only when no visible one is attached, so repeated failures don't
        // stack retry prompts.
        if (!(connectAgainFragment?.T1() != null && connectAgainFragment?.c2() == true)) {
            binding.connectAgainContainer.visibility = View.VISIBLE
            connectAgainFragment = ConnectAgainFragment.newInstance(ConnectSequence.CONNECT, operationType)


            connectAgainFragment?.also {
                j0().p().b(R.id.connect_again_fragment, it).g(null).h()
            }
        }
    }



    /**
     * When rawSsid is empty, the NoWifiFound error is always shown. haltRetries matters only once
     * a target SSID is known.
     */
    fun handleWifiNotFound(haltRetries: Boolean = false) {
        if (viewModel.rawSsid.isEmpty()) {
            val errorMessage = DialogHelper.getMessage("NoWifiFound", this)
            showAddDeviceConnectionError(errorMessage)
        } else {
            if (haltRetries) {
                showNoWifiNetworkDetected()
            } else {
                val errorMessage = DialogHelper.getMessage("SomethingWentWrong", this)
                showAddDeviceConnectionError(errorMessage)
            }
        }
    }

    fun showNoWifiNetworkDetected() {
        // no matching network found
        AppLogger.logDebug(TAG, logger, "showNoWifiNetworkDetectedActivity()", true)
        Handler().postDelayed({
            val errorActivity = AddDeviceShowErrorActivity.create(this)
            errorActivity.apply {
                putExtra("model", viewModel.device)
                putExtra("manualFlow", viewModel.isConfigApplied)
                putExtra("ssid", viewModel.deviceSsid)
                val errorString: String = DialogHelper.getMessage("NoWifiFound", this@ConnectToDeviceActivity)
                putExtra("ERROR_DESCRIPTION", errorString)
                putExtra("serial", viewModel.connectedSsid)
            }
            startActivity(errorActivity)
            setResult(RESULT_OK)
            finish()
        }, retryDelayMs)

    }

    /**
     * There is a single timeout for the connection. Every path that reports a network, or a lack
     * of one, clears all mainHandler callbacks, so this fires only when nothing is reported within
     * connectTimeoutMs (100 s).
     */
    fun startConnectTimer() {
        AppLogger.logDebug(TAG, logger, "startConnectToDeviceTimer()", true)


        // this timer will trigger if we don't connect in the number of seconds we specify
        mainHandler.postDelayed({
            AppLogger.logDebug(TAG, logger, "Timer done, no device found", true)

            viewModel.reconnectRequestSubject.e(Unit)


        }, connectTimeoutMs)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 44 returns the entered password. Without an SSID in the result, nothing is
        // pushed.
        if (requestCode == 44) {
            val passphrase = data?.getStringExtra("WIFI_PASSWORD_KEY")
            val ssid: String? = data?.getStringExtra("RAW_SSID")
            val security = data?.getStringExtra("SECURITY_MODE")

            ssid?.let {
                viewModel.pushWifiConfig(it, passphrase, security)
            }
        }
    }

    companion object {
        private const val TAG = "AD__ConnectToDevice"
    }

    override fun onBackPressed() {
        if (passwordFragment != null && passwordFragment?.c2() == true) {
            hidePasswordFragment()

        } else {
            // Result 18 marks a back-out. If the password form is open, back only closes the form.
            setResult(18)
            super.onBackPressed()
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_to_device)
        binding = ConnectToDeviceBinding.bind(getContentRoot())

        setToolbarTitle(getString(R.string.add_device))
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        getToolbar().setNavigationOnClickListener { view -> onBackPressed() }

        //setting the state of the adding device
        viewModel.stateSubject.e(SetupState.DEVICE_WIFI_FETCHING)

        // From Android Q on, the device network is requested through RemoteSetup instead of the
        // older wifi connect calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.remoteSetup = App.getRemoteSetup(this)
        }

        viewModel.setTargetSsid(intent?.getStringExtra("ssid") ?: "")

        viewModel.isConfigApplied = intent?.getBooleanExtra("manualFlow", false) ?: false
        val security = intent?.getStringExtra("security")
        viewModel.device = intent.getSerializableExtra("model") as DeviceModel?
        viewModel.savedNetworkId = viewModel.wifiManager.connectionInfo.networkId
        viewModel.savedSsid = viewModel.wifiManager.connectionInfo.ssid
        val android10UseOnly: Boolean = this.getIntent().getBooleanExtra("addDeviceAndroid10", false)

        AppLogger.logDebug(TAG, logger, "onCreate: deviceSSID: ${viewModel.deviceSsid}..security:$security", true)
        disposables.a(viewModel.observeStatus()
                .n(dk.a_2.a())
                .y(gi.a_2.b(binding.statusText))
                .j { onEmptyStart() }
                .t { status: String ->
                    AppLogger.logDebug(TAG, logger, "statusChangedObservable....:$status", true)
                    binding.statusText.setText(status)
                })

        disposables.a(viewModel.ssidSubject.n(dk.a_2.a()).y(gi.a_2.b(binding.content)).t { ssid: String ->
            viewModel.onSsidReceived(ssid)
        })
        disposables.a(viewModel.observeWifiReady().n(dk.a_2.a()).y(gi.a_2.b(binding.content)).j {
            onEmptyRetry()
        }.t { success: Boolean ->
            AppLogger.logDebug(TAG, logger, "successChangedObservable....success:$success", true)
            if (success) {
                displayState(SetupState.RECONNECTING_ORIGINAL_SSID)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    viewModel.remoteSetup.unregister(this)
                    viewModel.remoteSetup.unbind()
                    displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
                } else {
                    viewModel.connectToNetwork(viewModel.rawSsid, viewModel.passphrase, viewModel.securityType)
                }
            } else {
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
            }
        })

        disposables.a(viewModel.observeSsidPersist()
                .n(dk.a_2.a())
                .y(gi.a_2.b(binding.content))
                .h(2L, TimeUnit.SECONDS)
                .j { onEmptyTimeout() }
                .t { currentSsid: String ->
                    AppLogger.logDebug(TAG, logger, "isConnectedObservable....originalNetworkSSID:${viewModel.savedSsid}...currentSSID:$currentSsid...deviceDone:${viewModel.isRetrying}", true)
                    runOnUiThread {
                        checkPersistedNetwork(currentSsid)
                    }
                })

        // network provisioning

        // push response from the device
        disposables.a(viewModel.observeErrors()
                .n(dk.a_2.a())
                .t { error: Triple<Int?, String?, String?> ->
                    val errorCode = error.first
                    val errorDetail = error.third

                    errorCode?.let {
                        runOnUiThread {
                            // Any code other than 200 counts as a push failure. errorDetail is
                            // kept as the pending passphrase for the retry.
                            if (errorCode != 200) {
                                displayState(SetupState.DEVICE_WIFI_PUSH_FAILURE)
                                viewModel.pendingPassphrase = errorDetail
                                showConnectAgain("connectWifiConfig")
                                viewModel.wifiReadySubject.e(false)
                            } else {
                                displayState(SetupState.DEVICE_WIFI_PUSH_SUCCESS)
                                viewModel.wifiReadySubject.e(true)
                            }
                        }

                    }
                })

        // push errors
        disposables.a(viewModel.observePushErrors()
                .n(dk.a_2.a())
                .t { _: Triple<Throwable, String?, String?> ->
                    setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                    runOnUiThread {
                        displayState(SetupState.DEVICE_WIFI_PUSH_FAILURE)
                        showConnectAgain("connectWifiConfigError")
                        viewModel.wifiReadySubject.e(false)
                    }
                })

        // cancel add device
        disposables.a(viewModel.observeCancel().n(dk.a_2.a()).y(gi.a_2.b(binding.content)).t { cancel: Boolean ->
            if (cancel) {
                finish()
            }
        })
        // post to server when requested
        disposables.a(viewModel.observeReconnect().n(dk.a_2.a()).t { reconnect: Boolean ->
            if (reconnect) {
                postToServer()
            }
        })
        //monitor the wifi results call
        disposables.a(viewModel.observeWifiScan().n(dk.a_2.a()).t { results: Triple<Int?, String?, String?> ->
            val data = results.first
            val scanJson = results.second
            val exceptionDetail = results.third
            // A null status code means the fetch threw. The exception detail then goes into the
            // result instead of the device SSID.
            if (data != null) {
                runOnUiThread {
                    if (data != 200) {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                        viewModel.wifiReadySubject.e(false)
                    } else if (scanJson == null) {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                        viewModel.wifiReadySubject.e(false)
                    } else {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_SUCCESS)
                        displayScanResults(scanJson)
                    }
                }
            } else {
                runOnUiThread {
                    displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                    setResult(19, Intent().putExtra("devId", exceptionDetail))
                    viewModel.wifiReadySubject.e(false)
                }
            }

        })
        // push selected wifi config
        disposables.a(viewModel.observeConnection().n(dk.a_2.a()).t { output: Triple<String, String?, String?> ->
            val ssid = output.first
            val passphrase = output.second
            val security = output.third
            hidePasswordFragment()
            viewModel.pushWifiConfig(ssid, passphrase, security)
        })

        // network configuration

        stateDisposables.a(viewModel.observeState()
                .n(dk.a_2.a())
                .t { e: SetupState -> displayState(e) })

        // scan results

        wifiDisposables.a(viewModel.observeScanResults()
                .n(dk.a_2.a())
                .t { configs: String -> displayScanResults(configs) })

        wifiDisposables.a(viewModel.observeWifiFetching()
                .n(dk.a_2.a())
                .y(gi.a_2.b(binding.content))
                .t { success: Boolean ->
            AppLogger.logDebug(TAG, logger, "successChangedObservable....success:$success", true)
            if (success) {
                displayState(SetupState.RECONNECTING_ORIGINAL_SSID)
                viewModel.remoteSetup.unregister(this)
                viewModel.remoteSetup.unbind()
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
            } else {
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
            }
        })

        wifiDisposables.a(viewModel.observeWifiPush()
                .n(dk.a_2.a())
                .t { postSuccess: Triple<Boolean, String?, String?> ->
                    val success = postSuccess.first
                    val ssid = postSuccess.second
                    val passphrase = postSuccess.third

                    if (success) {
                        viewModel.provisionedSsid = ssid
                        viewModel.pendingPassphrase = passphrase
                        showConnectAgain("connectTryAgainSuccess")
                    } else {
                        showConnectAgain("connectTryAgainFail")
                    }
                })
        // check the connected network
        wifiDisposables.a(viewModel.observeSsid()
                .n(dk.a_2.a())
                .y(gi.a_2.b(binding.content))
                .h(2L, TimeUnit.SECONDS)
                .t { currentSsid: String ->
                    AppLogger.logDebug(TAG, logger, "isConnectedObservable....originalNetworkSSID:${viewModel.savedSsid}...currentSSID:$currentSsid...deviceDone:${viewModel.isRetrying}", true)
                    // a network was reported, so the timeout is no longer needed
                    mainHandler.removeCallbacksAndMessages(null)
                    runOnUiThread {
                        checkConnectedNetwork(currentSsid)
                    }
                })


        connectDisposables.a(viewModel.observeBoundSsid()
                .n(dk.a_2.a())
                .t { fetchData: Triple<Boolean, String?, Any?> ->
                    val isSuccess = fetchData.first
                    val key = fetchData.second
                    if (isSuccess && key != null) {

                        // The key is the operation type given to showConnectAgain. It picks what
                        // to retry once the user confirms. Unknown keys, a false flag or a null
                        // key still fall through to the cleanup below.
                        when (key) {
                            "connectWifiConfig", "connectTryAgainSuccess" -> {
                                val currentSsid = viewModel.wifiManager.connectionInfo.ssid
                                // A current SSID that contains the device SSID means the phone is
                                // still on the device network, so the push or fetch can go
                                // straight to the device. Otherwise provisioning starts over to
                                // reconnect first.
                                if (currentSsid.contains(viewModel.deviceSsid)) {
                                    viewModel.pushWifiConfig(viewModel.deviceSsid, viewModel.pendingPassphrase, viewModel.securityType)
                                } else {
                                    viewModel.startProvisioning(viewModel.deviceSsid)
                                }
                            }
                            "connectWifiConfigError", "connectTryAgainFail", "connectDeviceWifiFetchingFailure" -> {
                                val currentSsid = viewModel.wifiManager.connectionInfo.ssid
                                if (currentSsid.contains(viewModel.deviceSsid)) {
                                    displayState(SetupState.DEVICE_WIFI_FETCHING)
                                    viewModel.fetchDeviceScan(viewModel.deviceSsid)
                                } else {
                                    viewModel.startProvisioning(viewModel.deviceSsid)
                                }
                            }
                            "connectStartProvision" -> {
                                viewModel.startProvisioning(viewModel.deviceSsid)
                            }
                            "connectAndroid10ProvisionComplete" -> {
                                startConnectTimer()
                                displayState(SetupState.SSID_CONNECTING)
                                // provisionedSsid was set just before
                                // "connectAndroid10ProvisionComplete" was shown, by the
                                // remote-setup failure handler. The !! throws if this key arrives
                                // by any other route.
                                viewModel.startProvisioning(viewModel.provisionedSsid!!)

                                viewModel.remoteSetup.requestNetwork(this)
                            }
                            else -> {
                            }
                        }
                    }
                    // The pending values are cleared after every bound-SSID event, whether it
                    // succeeded or not, so a retry never reuses an old passphrase or SSID.
                    viewModel.provisionedSsid = null
                    viewModel.pendingPassphrase = null
                    hideConnectAgainFragment()
                })

        binding.swipeRefresh.setOnRefreshListener {
            AppLogger.logDebug(TAG, logger, "should refresh!", true)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        }

        AppLogger.logDebug(TAG, logger, "OS greaterThan Q:" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) + ", isAndroid10ReadyToConnect:" + android10UseOnly, true)

        connectDisposables.a(viewModel.observeSsidReady()
                .n(dk.a_2.a())
                .t { ssid: String ->
                    AppLogger.logDebug(TAG, logger, "connectToDevice success $ssid", true)
                    viewModel.startProvisioning(ssid)
                    viewModel.remoteSetup.requestNetwork(this)
                })
        connectDisposables.a(viewModel.observeRemoteSetup()
                .n(dk.a_2.a())
                .t { _: Unit ->
                    AppLogger.logDebug(TAG, logger, "connectToDevice failure", true)
                    mainHandler.removeCallbacksAndMessages(null)
                    viewModel.provisionedSsid = viewModel.deviceSsid
                    showConnectAgain("connectAndroid10ProvisionComplete")
                })

        // Before Q, an empty device SSID leaves nothing to connect to, so the screen closes at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            startConnectTimer()

            if (android10UseOnly) {

                displayState(SetupState.SSID_CONNECTING)

                connectToDeviceWifi(viewModel.deviceSsid, viewModel.device?.code,
                        { ssid: String -> viewModel.connectSuccessSubject.e(ssid) },
                        { viewModel.reconnectRequestSubject.e(Unit) })

            } else {
                viewModel.startProvisioning(viewModel.deviceSsid)
                viewModel.remoteSetup.requestNetwork(this)
            }

        } else {
            if (!viewModel.deviceSsid.isNullOrEmpty()) {
                viewModel.startProvisioning(viewModel.deviceSsid)

            } else {
                finish()
            }
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // clear disposables that are being maintained in the observer pattern to avoid memory leaks
        disposables.g()
        stateDisposables.g()
        wifiDisposables.g()
        connectDisposables.g()
        // The process is unbound only when no retry is in progress. Otherwise the retry would lose
        // its route to the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.remoteSetup.unregister(this)

            if (!viewModel.isRetrying) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.remoteSetup.unbind()
            }
        } else if (!viewModel.isRetrying && viewModel.currentNetworkId != viewModel.savedNetworkId) {
            AppLogger.logDebug(TAG, logger, "reconnect....currentNetworkID:${viewModel.currentNetworkId}.......originalNetworkID:${viewModel.savedNetworkId}", true)
            viewModel.reconnectNetwork(viewModel.savedNetworkId)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
            viewModel.connectivityManager.bindProcessToNetwork(null)
        }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        }
    }

    override fun onStop() {
        super.onStop()
        // All pending timeouts are dropped when the screen is hidden, so a timeout never fires
        // against a stopped activity.
        mainHandler.removeCallbacksAndMessages(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!viewModel.isRetrying) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.remoteSetup.unbind()
            }
        } else {
            // This pairs with the registration in onStart, which happens only below Q.
            unregisterReceiver(wifiStateReceiver)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.connectivityManager.bindProcessToNetwork(null)
            }
        }
    }

    override fun onNetworkUnavailable(error: Exception) {
        // remove any pending checks we have
        mainHandler.removeCallbacksAndMessages(null)
        AppLogger.logDebug(TAG, logger, "onUnavailable..." + error.localizedMessage, true)
            displayState(SetupState.SSID_CONNECT_FAILURE)

    }

    /**
     * A current SSID that contains the device SSID means the phone is on the device; fetch its
     * scan. A network that is neither the saved SSID nor the target rawSsid is unexpected.
     * Otherwise the phone is back on a home network, which counts as success only after a push
     * (isRetrying).
     */
    private fun checkPersistedNetwork(currentSsid: String) {
        if (currentSsid.contains(viewModel.deviceSsid)) {
            displayState(SetupState.SSID_CONNECT_SUCCESS)
            displayState(SetupState.DEVICE_WIFI_FETCHING)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        } else if (!currentSsid.contains(viewModel.savedSsid) && !currentSsid.contains(viewModel.rawSsid)) {
            AppLogger.logDebug(TAG, logger, "connected to some other network? $currentSsid vs ${viewModel.deviceSsid} vs ${viewModel.deviceSsid}", true)
            if (viewModel.isRetrying) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
                return
            }
        } else {
            if (!viewModel.isRetrying) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_FAILURE)
                return
            }
            displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
        }
    }

    private fun checkConnectedNetwork(currentSsid: String) {
        if (currentSsid.contains(viewModel.deviceSsid)) {
            // A device API client is built only once the phone is on the device network, before
            // the scan fetch uses it.
            viewModel.deviceApi = ServiceGenerator.createDeviceApi(applicationContext, viewModel.deviceSsid, false)
            displayState(SetupState.SSID_CONNECT_SUCCESS)
            displayState(SetupState.DEVICE_WIFI_FETCHING)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        } else if (!currentSsid.contains(viewModel.savedSsid) && !currentSsid.contains(viewModel.rawSsid)) {
            AppLogger.logDebug(TAG, logger, "connected to some other network? $currentSsid vs ${viewModel.deviceSsid} vs ${viewModel.deviceSsid}", true)
        } else {
            if (!viewModel.isRetrying) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_FAILURE)
                return
            }
            displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
        }
    }


    @SuppressLint("CheckResult")
    fun displayScanResults(results: String) {


        var root: JSONObject? = null
        try {
            root = JSONObject(results)
        } catch (e: JSONException) {
            Log.e(TAG, "Wifi results Json, exception!", e)
        }
        AppLogger.logDebug(TAG, logger, "displayScanResults: $root", true)

        val adapter: SimpleScanAdapter?
        val networkResultSet = mutableSetOf<SimpleScanResult>()


        if (root != null) {
            if (viewModel.device?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.device?.code == DeviceModel.BLE_SMOKE_CO.code) {
                viewModel.deviceId = root.optString("device_id")
                viewModel.instanceId = root.optString("instance_id")
            }
            val accessPoints = root.optJSONArray("access_points")
            if (accessPoints != null) {
                for (i in 0 until accessPoints.length()) {
                    val point = accessPoints.optJSONObject(i)
                    if (point != null) {
                        "scan result: ${accessPoints[i]}"
                        val escapedSsid = point.optString("ssid")
                        if (escapedSsid.isNotEmpty()) {
                            //as we have escaped SSID, we will provision against the escaped SSID, but show the unescaped name for the user:
                            var unescapedSsid = escapedSsid
                            // An SSID starting with "0x" is hex-encoded bytes; it is decoded two
                            // hex digits per byte and read as UTF-8 for display only. Example:
                            // "0x4869" gives bytes 0x48 0x69 and shows "Hi". The row keeps the
                            // escaped form as the raw SSID, which is what gets pushed to the
                            // device.
                            if (escapedSsid.startsWith("0x")) {
                                //this is an escaped SSID, so we display the unescaped version to the user
                                val str = escapedSsid.substring(2)
                                // The buffer holds half the hex digit count. With an odd digit
                                // count the last substring(j, j + 2) runs past the end and throws,
                                // and a non-hex pair makes parseInt throw; nothing here catches
                                // either.
                                val buffer = ByteBuffer.allocate(str.length / 2)
                                var j = 0
                                while (j < str.length) {
                                    buffer.put(Integer.parseInt(str.substring(j, j + 2), 16).toByte())
                                    j += 2
                                }
                                (buffer as Buffer).rewind()
                                val cs = Charset.forName("UTF-8")
                                unescapedSsid = cs.decode(buffer).toString()
                            }
                            // The result set drops entries that are equal, so two access points
                            // that equal each other show as one row. Entries with an empty SSID
                            // were skipped above.
                            networkResultSet.add(SimpleScanResult(unescapedSsid, escapedSsid, point.optString("security_mode")))
                        }
                    }
                }
            }
        }
        // Both an unparseable payload and a list with no named networks end here.
        // handleWifiNotFound(true) then goes to the no-network screen, or to the generic no-wifi
        // error when rawSsid is empty.
        if (networkResultSet.isEmpty()) {
            handleWifiNotFound(true)
            return
        } else {
            adapter = SimpleScanAdapter(networkResultSet.toList())
        }
        adapter?.let {clickedAdapter ->

            clickedAdapter.clickStream.y(gi.a_2.b(binding.wifiList)).t { network: SimpleScanResult ->
                if (passwordFragment != null && passwordFragment?.c2() != false) return@t
                AppLogger.logDebug(TAG, logger, "wifi selected: $network", true)
                // Open networks are pushed without a password
                if (network.security != "open") {
                    showPasswordFragment(network.ssid, network.rawSsid, network.security)
                } else {
                    viewModel.pushWifiConfig(network.rawSsid, null, network.security)
                }
            }

            binding.wifiList.layoutManager =LinearLayoutManager(this@ConnectToDeviceActivity)
            binding.wifiList.adapter = clickedAdapter

            // Has the user asked to automatically connect?
            autoConnectSavedNetwork(networkResultSet.toList())
        }
    }

    fun displayState(e: SetupState) {
        AppLogger.logDebug(TAG, logger, "displayState....." + e, true)
        // connectionState is updated before any UI change, so readers see the new state even if a
        // branch below returns early.
        viewModel.connectionState = e
        when (e) {
            SetupState.SSID_CONNECTING -> {
                //setup UI for connecting wifi
                viewModel.statusSubject.e(connectWifiMessage)
                viewModel.passphraseRequired = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.connectToDeviceDialogInfo.visibility = View.VISIBLE
                    binding.statusText.visibility = View.GONE
                } else if (!isConnectAgainShowing) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.statusText.visibility = View.VISIBLE
                }
                binding.statusIcon.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                binding.statusText.text = null
            }
            SetupState.SSID_CONNECT_SUCCESS -> {
                //setup UI for successful wifi connection
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.statusText.visibility = View.VISIBLE

                }
                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.statusIcon.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.SSID_CONNECT_FAILURE -> {
                //setup UI for failure to log into wifi
                viewModel.statusSubject.e(connectFailureMessage)
                viewModel.passphraseRequired = true
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE

                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.statusText.visibility = View.VISIBLE
                binding.statusIcon.visibility = View.VISIBLE
                // A rotationX of 180 flips the status icon for failure states. Success states
                // reset it to 0.
                binding.statusIcon.rotationX = 180f
                showConnectAgain("connectStartProvision")

            }
            SetupState.DEVICE_WIFI_FETCHING -> {
                //setup UI for successful wifi connection
                viewModel.statusSubject.e(getString(R.string.connected_to) + " " + viewModel.deviceSsid + "\n\n" + getString(R.string.looking_for_wifi))
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.statusText.visibility = View.VISIBLE

                }
                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.statusIcon.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_FETCHING_SUCCESS -> {
                //setup UI for successful fetch of wifi
                viewModel.statusSubject.e("")
                viewModel.passphraseRequired = false
                //we got the data, swipe view should be refreshing
                binding.swipeRefresh.isEnabled = true
                binding.swipeRefresh.isRefreshing = false
                binding.selectWifiTitle.visibility = View.VISIBLE
                binding.selectWifiSubtitle.visibility = View.VISIBLE
                binding.swipeRefresh.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE
                binding.statusText.visibility = View.GONE
                binding.statusIcon.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_FETCHING_FAILURE -> {
                //setup UI for failure to fetch wifi
                viewModel.statusSubject.e(wifiFetchMessage)
                viewModel.passphraseRequired = true
                binding.statusText.visibility = View.VISIBLE
                binding.statusIcon.visibility = View.VISIBLE
                binding.statusIcon.rotationX = 180f
                binding.progressBar.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                showConnectAgain("connectDeviceWifiFetchingFailure")
            }
            SetupState.DEVICE_WIFI_PUSHING -> {
                //setup UI for sending the wifi config
                viewModel.statusSubject.e(wifiPushMessage)
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.statusText.visibility = View.VISIBLE

                }
                binding.statusIcon.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_PUSH_SUCCESS -> {
                //setup UI for successfully sending wifi
                viewModel.passphraseRequired = false
                // isRetrying set here marks that the device got its config. The later reconnect
                // checks and the unbind paths depend on it.
                viewModel.isRetrying = true
                binding.statusText.visibility = View.VISIBLE
                binding.statusIcon.visibility = View.VISIBLE
                binding.statusIcon.rotationX = 0f
                binding.progressBar.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_PUSH_FAILURE -> {
                //setup UI for failure to send wifi
                viewModel.statusSubject.e(wifiPushFailureMessage)
                viewModel.passphraseRequired = true
                binding.statusText.visibility = View.VISIBLE
                binding.statusIcon.visibility = View.VISIBLE
                binding.statusIcon.rotationX = 180f
                binding.progressBar.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.RECONNECTING_ORIGINAL_SSID -> {
                // setup UI for reconnecting user's original ssid
                viewModel.statusSubject.e(registerWifiMessage)
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.statusText.visibility = View.VISIBLE
                    binding.statusIcon.visibility = View.VISIBLE
                    binding.statusIcon.rotationX = 0f
                }
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            // Both reconnect outcomes return the gathered data through postToServer, which
            // finishes with result 10.
            SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS, SetupState.RECONNECT_ORIGINAL_SSID_FAILURE -> {
                viewModel.passphraseRequired = false
                binding.statusText.visibility = View.VISIBLE
                binding.statusIcon.visibility = View.VISIBLE
                binding.statusIcon.rotationX = 0f
                binding.progressBar.visibility = View.GONE
                binding.selectWifiTitle.visibility = View.GONE
                binding.selectWifiSubtitle.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                postToServer()
            }
            else -> {
            }
        }
    }


    fun autoConnectSavedNetwork(networks: List<SimpleScanResult>) {
        // Auto-connect needs both a saved SSID and a saved password. If either is missing, nothing
        // is offered.
        val ssid = AppPreferences.getString("SAVE_SSID", null, true)
        val password = AppPreferences.getString("SAVE_PSWD", null, true)

        // Has the user asked to automatically connect?
        if (ssid == null || password == null) {
            return
        }

        // Do we have the SSID?
        val match = networks.filter { it.ssid == ssid}

        // Attempt to connect
        if (match.isNotEmpty()) {
            showAutoConnectDialog(ssid, password) {
                viewModel.pushWifiConfig(ssid, password, null)
            }
        }
    }

    fun postToServer() {
        AppLogger.logDebug(TAG, logger, "should post to server now", true)

        // Extras are added to this activity's own launch intent, which is returned as the result.
        intent.putExtra("ssid", viewModel.rawSsid)
                .putExtra("selected_passphrase", viewModel.passphrase)
                .putExtra("model", viewModel.device)
                .putExtra("devId", viewModel.timestamp )
                .putExtra("token", viewModel.token)
                .putExtra("serial", viewModel.connectedSsid)
                .putExtra("instance", viewModel.instance)
                .putExtra("pairing", viewModel.ssidHint)

        setResult(10, intent)
        finish()
    }

    private fun onEmptyStart() {
    }

    private fun onEmptyRetry() {
    }

    private fun onEmptyTimeout() {
    }

}
