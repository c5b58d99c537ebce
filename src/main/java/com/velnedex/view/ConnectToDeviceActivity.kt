/*
 * Runs the device-onboarding screen. It connects the phone to the device's own Wi-Fi network and
 * fetches the device's scan of nearby networks. The user picks one, its credentials are pushed to
 * the device, and the phone then returns to the home network and hands the results back to the
 * caller. Nearly every event arrives as an Rx stream from WifiSetupViewModel, which onCreate
 * subscribes into four CompositeDisposables, and most outcomes pass through displayState. On Q and
 * above, network binding goes through viewModel.remoteSetup with this activity as listener; below
 * Q, a broadcast receiver watches Wi-Fi state. Failures open a retry prompt whose answer returns
 * on retryConnectionSubject, keyed by an operation string.
 */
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

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import app.scan.adapter.SimpleScanAdapter
import app.analytics.Screen
import app.setup2.BaseActivity
import connection.RemoteSetup
import app.binding.ConnectToDeviceBinding
import app.setup.ConnectAgainFragment
import app.setup.WifiPasswordFragment
import lorvelio.secure.AppPreferences
import app.model.ConnectSequence
import app.state.ConnectionState as SetupState
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.bridge.AppLogger
import app.bridge.errorMessageFor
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

/**
 * Implements RemoteSetup.Listener so remoteSetup.requestNetwork(this) can report back through
 * onNetworkAvailable and onNetworkUnavailable.
 */
class ConnectToDeviceActivity : BaseActivity(), RemoteSetup.Listener {

    /**
     * Bound in onCreate before any subscription, because several streams use binding views in
     * takeUntil; any access before that throws for an uninitialized lateinit.
     */
    private lateinit var binding: ConnectToDeviceBinding

    /**
     * Fetched through ViewModelProviders, so the same view model instance serves the activity
     * across configuration changes and keeps retryCount, configPushed and the SSIDs chosen so far.
     */
    val viewModel: WifiSetupViewModel by lazy { ViewModelProviders.of(this).get(WifiSetupViewModel::class.java) }
    /**
     * The four containers only group subscriptions: general flow, state, scan/push results and
     * reconnect handling. All four are disposed in onDestroy.
     */
    private val disposables = CompositeDisposable()
    private val stateDisposables = CompositeDisposable()
    private val wifiDisposables = CompositeDisposable()
    private val connectDisposables = CompositeDisposable()
    /**
     * A 10 ms delay before showAddDeviceConnectionError and showNoWifiNetworkDetected start the
     * error screen and finish.
     */
    private val retryDelayMs: Long = 10
    /**
     * 100 * 1000 = 100000 ms, so the connect timeout posted by startConnectTimer fires after 100
     * seconds.
     */
    private val connectTimeoutMs: Long = 100 * 1000
    /**
     * The only callbacks posted here are the connect timers from startConnectTimer. Every
     * removeCallbacksAndMessages(null) on this handler therefore cancels all pending timeouts at
     * once. The Handler() instances used for the delayed error screens are separate and are not
     * cleared by these calls.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Each message property is lazy, so it is resolved once from viewModel.deviceModel on first
     * use. deviceModel must be set in onCreate before displayState runs, and a later change of
     * model does not change a message already read.
     */
    val connectWifiMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_connect_wifi)
        } else {
            getString(R.string.msg_connect_wifi)
        }
    }
    /**
     * Unlike the push and register messages, this one also picks the Wi-Fi-specific text for
     * BLE_SMOKE. Every other model gets the generic trouble-connecting text.
     */
    val connectFailureMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE.code) {
            getString(R.string.msg_connect_failure_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    /**
     * Uses the same three model codes as connectFailureMessage. Any other model falls back to the
     * trouble-connecting text.
     */
    val wifiFetchMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE.code) {
            getString(R.string.msg_wifi_fetch_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val wifiPushMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_wifi_push_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val wifiPushFailureMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_wifi_push_failure_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    val registerWifiMessage: String by lazy {
        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code) {
            getString(R.string.msg_register_wifi)
        } else {
            getString(R.string.msg_trouble_connecting)
        }
    }
    private val logger: Logger by lazy { LoggerFactory.getLogger(ConnectToDeviceActivity::class.java) }

    /**
     * Only registered below Q (onStart) and unregistered under the same condition in onStop. The
     * cast needs the broadcast to carry EXTRA_NETWORK_INFO.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo
            val detailedState = networkInfo.detailedState
            AppLogger.logDebug(TAG, logger, "NSC - $detailedState info: $networkInfo", true)

            // A poor-link verification matters only when poor network avoidance is on. The
            // dialog's negative button just dismisses it. The positive button opens Wi-Fi settings
            // if some activity resolves that intent, and finishes this screen in either case.
            if (detailedState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                if (viewModel.isPoorNetworkAvoidanceEnabled(context)) {
                    AppLogger.logDebug(TAG, logger, "Poor network avoidance is ENABLED", true)
                    AlertDialog.Builder(this@ConnectToDeviceActivity).setTitle(getString(R.string.error_title))
                            .setMessage(getString(R.string.disable_wifi_settings)).setNegativeButton(getString(R.string.try_anyway), null)
                            .setPositiveButton(getString(R.string.action_settings)) { _, _ ->
                                val enableNetworkIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                if (packageManager.resolveActivity(enableNetworkIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    startActivity(enableNetworkIntent)
                                }
                                finish()
                            }.show().setCanceledOnTouchOutside(false)
                }
            }
            // Both the detailed state and isConnected must agree before the view model is told the
            // Wi-Fi is up.
            if (detailedState == NetworkInfo.DetailedState.CONNECTED && networkInfo.isConnected) {
                viewModel.onWifiConnected()
            }
        }
    }

    /**
     * Removes the prompt fragment but keeps the connectAgainFragment reference.
     * isConnectAgainShowing and showConnectAgain therefore test whether it is attached and
     * visible, not whether the field is null.
     */
    fun hideConnectAgainFragment() {
        binding.connectAgainFragment.visibility = View.GONE
        connectAgainFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Clears passwordFragment after removal, so onBackPressed and the scan-list click guard see no
     * password prompt afterwards.
     */
    fun hidePasswordFragment() {
        binding.wifiPasswordFragment.visibility = View.GONE
        passwordFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        passwordFragment = null

    }

    /**
     * Set only by showPasswordFragment and cleared by hidePasswordFragment.
     */
    private var passwordFragment: WifiPasswordFragment? = null
    /**
     * Replaced each time showConnectAgain adds a new prompt. It is never reset to null.
     */
    private var connectAgainFragment: ConnectAgainFragment? = null

    /**
     * The retry prompt counts as showing only while its fragment exists, is attached and is
     * visible.
     */
    val isConnectAgainShowing: Boolean
        get() = connectAgainFragment?.activity != null && connectAgainFragment?.isVisible == true

    /**
     * Called by remoteSetup once the requested network is up. Clearing mainHandler cancels the 100
     * s connect timeout started before requestNetwork.
     */
    override fun onNetworkAvailable(ssid: String) {
        // remove the time out callbacks
        mainHandler.removeCallbacksAndMessages(null)
        AppLogger.logDebug(TAG, logger, "onAvailable...." + ssid, true)
    }

    /**
     * Name reported for this screen through the BaseActivity screen-name hook.
     */
    override fun getScreenName(): String =
            Screen.CONNECT_TO_DEVICE.value


    /**
     * A null secMode is passed to the fragment as an empty string. The fragment goes into the
     * wifi_password_fragment container and onto the back stack, and the container is made visible
     * first.
     */
    fun showPasswordFragment(ssid: String, rawSsid: String, secMode: String?) {
        binding.wifiPasswordFragment.visibility = View.VISIBLE

        passwordFragment = WifiPasswordFragment.newInstance(ssid, rawSsid, secMode ?: "")
        passwordFragment?.also {
            supportFragmentManager.beginTransaction().add(R.id.wifi_password_fragment, it).addToBackStack(null).commit()
        }

    }

    /**
     * Starts the generic error screen after retryDelayMs, then finishes with RESULT_OK. The serial
     * falls back to the text after the last '-' of deviceSsid, so "Device-A1B2" gives "A1B2"; with
     * no '-', substringAfterLast returns the whole SSID. CLEAR_TOP is set on this intent only, not
     * on the no-Wi-Fi one.
     */
    fun showAddDeviceConnectionError(errorDescription: String) {
        AppLogger.logDebug(TAG, logger, "showAddDeviceConnectionErrorActivity()", true)
        Handler().postDelayed({
            val errorActivity = AddDeviceShowErrorActivity.somethingWentWrongIntent(this)
            errorActivity.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("model", viewModel.deviceModel)
                putExtra("manualFlow", viewModel.manualFlow)
                putExtra("ssid", viewModel.deviceSsid)
                putExtra("ERROR_DESCRIPTION", errorDescription)
                putExtra("serial", viewModel.deviceId ?: viewModel.deviceSsid.substringAfterLast("-"))
            }
            startActivity(errorActivity)
            setResult(RESULT_OK)
            finish()
        }, retryDelayMs)
    }

    /**
     * Shows the retry prompt or, once retries run out, an error screen. Does nothing after the
     * activity is destroyed.
     */
    fun showConnectAgain(operationType: String) {
        if (isDestroyed)
            return
        AppLogger.logDebug(TAG, logger, "connectAgainCount :${viewModel.retryCount}")
        // The count is checked before it is incremented. With maxRetries = 3, calls at counts 0, 1
        // and 2 show a prompt, and the fourth call goes to handleWifiNotFound instead.
        if (viewModel.retryCount >= viewModel.maxRetries) {
            handleWifiNotFound()
            return
        }

        // Incremented even when a prompt is already showing and no new one is added, so
        // overlapping failures use up retries.
        viewModel.retryCount++

        binding.progress.visibility = View.GONE
        binding.textView.visibility = View.GONE
        // If a prompt is already attached and visible, it stays, and this call's operationType is
        // not used.
        if (!(connectAgainFragment?.activity != null && connectAgainFragment?.isVisible == true)) {
            binding.connectAgainFragment.visibility = View.VISIBLE
            // operationType is one of the keys matched by the retryConnectionSubject subscriber in
            // onCreate, which decides what a retry does.
            connectAgainFragment = ConnectAgainFragment.newInstance(ConnectSequence.CONNECT, operationType)


            connectAgainFragment?.also {
                supportFragmentManager.beginTransaction().add(R.id.connect_again_fragment, it).addToBackStack(null).commit()
            }
        }
    }



    /**
     * Decides which error screen ends the flow. An empty rawSsid gives the generic error with the
     * NoWifiFound text. Otherwise haltRetries = true gives the no-Wi-Fi screen, and false gives
     * the SomethingWentWrong text. showConnectAgain calls this with false when retries are
     * exhausted; displayScanResults calls it with true when no network could be parsed.
     */
    fun handleWifiNotFound(haltRetries: Boolean = false) {
        if (viewModel.rawSsid.isEmpty()) {
            val errorMessage = errorMessageFor("NoWifiFound", this)
            showAddDeviceConnectionError(errorMessage)
        } else {
            if (haltRetries) {
                showNoWifiNetworkDetected()
            } else {
                val errorMessage = errorMessageFor("SomethingWentWrong", this)
                showAddDeviceConnectionError(errorMessage)
            }
        }
    }

    /**
     * Same launch-then-finish sequence as showAddDeviceConnectionError, but uses the no-Wi-Fi
     * intent and always sends the NoWifiFound text.
     */
    fun showNoWifiNetworkDetected() {
        // no matching network found
        AppLogger.logDebug(TAG, logger, "showNoWifiNetworkDetectedActivity()", true)
        Handler().postDelayed({
            val errorActivity = AddDeviceShowErrorActivity.noWifiIntent(this)
            errorActivity.apply {
                putExtra("model", viewModel.deviceModel)
                putExtra("manualFlow", viewModel.manualFlow)
                putExtra("ssid", viewModel.deviceSsid)
                // Inside apply, this is the Intent, so the activity is named explicitly as the
                // context.
                val errorString: String = errorMessageFor("NoWifiFound", this@ConnectToDeviceActivity)
                putExtra("ERROR_DESCRIPTION", errorString)
                putExtra("serial", viewModel.deviceId ?: viewModel.deviceSsid.substringAfterLast("-"))
            }
            startActivity(errorActivity)
            setResult(RESULT_OK)
            finish()
        }, retryDelayMs)

    }

    /**
     * Each call posts another timer, and each timer lives until some
     * removeCallbacksAndMessages(null) clears them all.
     */
    fun startConnectTimer() {
        AppLogger.logDebug(TAG, logger, "startConnectToDeviceTimer()", true)


        // this timer will trigger if we don't connect in the number of seconds we specify
        mainHandler.postDelayed({
            AppLogger.logDebug(TAG, logger, "Timer done, no device found", true)

            // On timeout, emits on reconnectRequestSubject, the same subject that the
            // connectToDevice failure callback in onCreate uses.
            viewModel.reconnectRequestSubject.onNext(Unit)


        }, connectTimeoutMs)
    }

    /**
     * For request code 44, the network comes back in the result extras. Nothing is pushed unless
     * RAW_SSID is present; passphrase and security may be null and are passed on as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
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

    /**
     * A visible password prompt is closed first. Otherwise result code 18 is set before the
     * default back handling finishes the activity.
     */
    override fun onBackPressed() {
        if (passwordFragment != null && passwordFragment?.isVisible == true) {
            hidePasswordFragment()

        } else {
            setResult(18)
            super.onBackPressed()
        }
    }

    /**
     * The order here matters. The binding is set before subscriptions use its views. deviceModel
     * and deviceSsid are set before any displayState call. The current Wi-Fi is recorded before
     * any switching, and the start step that triggers the flow comes last.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_to_device)
        // The layout is bound from childView rather than from the inflated content view directly.
        binding = ConnectToDeviceBinding.bind(childView)

        setToolbarTitle(getString(R.string.add_device))
        // Keeps the screen awake while the setup runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        toolbar.setNavigationOnClickListener { view -> onBackPressed() }

        //setting the state of the adding device
        viewModel.stateSubject.onNext(SetupState.DEVICE_WIFI_FETCHING)

        // Only on Q and above is remoteSetup assigned here, and the network-request paths below
        // use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.remoteSetup = App.getRemoteLyncSetup(this)
        }

        // A missing "ssid" extra becomes an empty string. Below Q that ends the activity at the
        // start step.
        viewModel.deviceSsid = intent?.getStringExtra("ssid") ?: ""

        viewModel.manualFlow = intent?.getBooleanExtra("manualFlow", false) ?: false
        val security = intent?.getStringExtra("security")
        viewModel.deviceModel = intent.getSerializableExtra("model") as DeviceModel?
        viewModel.savedNetworkId = viewModel.wifiManager.connectionInfo.networkId
        viewModel.savedSsid = viewModel.wifiManager.connectionInfo.ssid
        // Chooses the Q start path: connectToDevice directly when true, startProvisioning plus
        // requestNetwork when false.
        val android10UseOnly: Boolean = this.getIntent().getBooleanExtra("addDeviceAndroid10", false)

        AppLogger.logDebug(TAG, logger, "onCreate: deviceSSID: ${viewModel.deviceSsid}..security:$security", true)
        // Status text stream shown in textView. It stops when textView detaches, which also
        // completes the stream.
        disposables.add(viewModel.observeStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(binding.textView))
                .doOnComplete { onEmptyStart() }
                .subscribe { status: String ->
                    AppLogger.logDebug(TAG, logger, "statusChangedObservable....:$status", true)
                    binding.textView.setText(status)
                })

        // connectSuccessSubject is fed by the connectToDevice success callback at the start step.
        disposables.add(viewModel.connectSuccessSubject.observeOn(AndroidSchedulers.mainThread()).takeUntil(RxView.detaches(binding.connectToDeviceRoot)).subscribe { ssid: String ->
            viewModel.onSsidReceived(ssid)
        })
        // true starts the reconnect phase. On Q and above the device network is released and
        // success is shown at once, which runs postToServer and finishes. Below Q it reconnects to
        // the chosen network with the stored passphrase and security. Push and fetch outcomes
        // below emit on viewModel.wifiReadySubject.
        disposables.add(viewModel.observeWifiReady().observeOn(AndroidSchedulers.mainThread()).takeUntil(RxView.detaches(binding.connectToDeviceRoot)).doOnComplete {
            onEmptyRetry()
        }.subscribe { success: Boolean ->
            AppLogger.logDebug(TAG, logger, "successChangedObservable....success:$success", true)
            if (success) {
                displayState(SetupState.RECONNECTING_ORIGINAL_SSID)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    viewModel.remoteSetup.unregister(this)
                    viewModel.remoteSetup.unbind()
                    displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
                } else {
                    viewModel.reconnectToSsid(viewModel.rawSsid, viewModel.passphrase, viewModel.securityType)
                }
            } else {
                // Only sets the result and does not finish. It takes effect only if nothing sets
                // another result before the activity ends.
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
            }
        })

        // Bound-SSID updates are held for 2 seconds before checkPersistedNetwork judges which
        // network the phone is on.
        disposables.add(viewModel.observeBoundSsid()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(binding.connectToDeviceRoot))
                .delay(2L, TimeUnit.SECONDS)
                .doOnComplete { onEmptyTimeout() }
                .subscribe { currentSsid: String ->
                    AppLogger.logDebug(TAG, logger, "isConnectedObservable....originalNetworkSSID:${viewModel.savedSsid}...currentSSID:$currentSsid...deviceDone:${viewModel.configPushed}", true)
                    // delay(2, SECONDS) moves emissions to RxJava's computation scheduler, so the
                    // check is posted back to the UI thread.
                    runOnUiThread {
                        checkPersistedNetwork(currentSsid)
                    }
                })

        // network provisioning

        // push response from the device
        disposables.add(viewModel.observePushResults()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: Triple<Int?, String?, String?> ->
                    val statusCode = result.first
                    val passphrase = result.third

                    // A result without a status code is ignored here.
                    statusCode?.let {
                        runOnUiThread {
                            // Any code other than 200 counts as a push failure. The passphrase is
                            // kept as the pending passphrase for the retry.
                            if (statusCode != 200) {
                                displayState(SetupState.DEVICE_WIFI_PUSH_FAILURE)
                                viewModel.pendingPassphrase = passphrase
                                // The "connectWifiConfig" key makes a retry push rawSsid again
                                // with the kept passphrase if the phone is still on the device
                                // network.
                                showConnectAgain("connectWifiConfig")
                                viewModel.wifiReadySubject.onNext(false)
                            } else {
                                displayState(SetupState.DEVICE_WIFI_PUSH_SUCCESS)
                                viewModel.wifiReadySubject.onNext(true)
                            }
                        }

                    }
                })

        // push errors
        disposables.add(viewModel.observeErrors()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _: Triple<Throwable, String?, String?> ->
                    setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                    // Errors carry no status. The "connectWifiConfigError" key makes a retry fetch
                    // the device scan again rather than push again.
                    runOnUiThread {
                        displayState(SetupState.DEVICE_WIFI_PUSH_FAILURE)
                        showConnectAgain("connectWifiConfigError")
                        viewModel.wifiReadySubject.onNext(false)
                    }
                })

        // cancel add device
        disposables.add(viewModel.observeCancel().observeOn(AndroidSchedulers.mainThread()).takeUntil(RxView.detaches(binding.connectToDeviceRoot)).subscribe { cancel: Boolean ->
            if (cancel) {
                // Only a true value ends the activity. It ends without setting a result here.
                finish()
            }
        })
        // post to server when requested
        disposables.add(viewModel.observeReconnect().observeOn(AndroidSchedulers.mainThread()).subscribe { reconnect: Boolean ->
            if (reconnect) {
                // postToServer sets result 10 and finishes.
                postToServer()
            }
        })
        //monitor the wifi results call
        disposables.add(viewModel.observeWifiScan().observeOn(AndroidSchedulers.mainThread()).subscribe { results: Triple<Int?, String?, String?> ->
            val statusCode = results.first
            val scanJson = results.second
            val ssid = results.third
            // A null status code means the fetch threw; the result then carries the SSID as devId.
            if (statusCode != null) {
                // Already on the main thread after observeOn, so runOnUiThread runs the block at
                // once.
                runOnUiThread {
                    // A non-200 status and a missing body both count as a fetch failure. That
                    // state shows the retry prompt with "connectDeviceWifiFetchingFailure" from
                    // inside displayState.
                    if (statusCode != 200) {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                        viewModel.wifiReadySubject.onNext(false)
                    } else if (scanJson == null) {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                        viewModel.wifiReadySubject.onNext(false)
                    } else {
                        displayState(SetupState.DEVICE_WIFI_FETCHING_SUCCESS)
                        // Only a 200 with a body reaches the parser. An unparsable body still ends
                        // up in handleWifiNotFound(true) through an empty result set.
                        displayScanResults(scanJson)
                    }
                }
            } else {
                runOnUiThread {
                    displayState(SetupState.DEVICE_WIFI_FETCHING_FAILURE)
                    setResult(19, Intent().putExtra("devId", ssid))
                    viewModel.wifiReadySubject.onNext(false)
                }
            }

        })
        // push selected wifi config
        disposables.add(viewModel.observeConnection().observeOn(AndroidSchedulers.mainThread()).subscribe { output: Triple<String, String?, String?> ->
            val ssid = output.first
            // The triple is (ssid, passphrase, security). The password prompt is closed before the
            // push starts.
            val passphrase = output.second
            val security = output.third
            hidePasswordFragment()
            viewModel.pushWifiConfig(ssid, passphrase, security)
        })

        // network configuration

        stateDisposables.add(viewModel.observeState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { e: SetupState -> displayState(e) })

        // scan results

        wifiDisposables.add(viewModel.observeScanJson()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { scanJson: String -> displayScanResults(scanJson) })

        // Same reconnect handling as the observeWifiReady subscriber, but it releases remoteSetup
        // without checking the SDK level.
        wifiDisposables.add(viewModel.observeWifiFetching()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(binding.connectToDeviceRoot))
                .subscribe { success: Boolean ->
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

        // Even a successful try-again push opens the retry prompt. Success records provisionedSsid
        // and pendingPassphrase for the "connectTryAgainSuccess" branch to use.
        wifiDisposables.add(viewModel.observeWifiPush()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { postSuccess: Triple<Boolean, String?, String?> ->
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
        wifiDisposables.add(viewModel.observeSsid()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(binding.connectToDeviceRoot))
                .delay(2L, TimeUnit.SECONDS)
                .subscribe { currentSsid: String ->
                    AppLogger.logDebug(TAG, logger, "isConnectedObservable....originalNetworkSSID:${viewModel.savedSsid}...currentSSID:$currentSsid...deviceDone:${viewModel.configPushed}", true)
                    // a network was reported, so the timeout is no longer needed
                    mainHandler.removeCallbacksAndMessages(null)
                    // Runs after the 2 s delay and the timer clear, off the main thread, so the
                    // check is posted to the UI thread.
                    runOnUiThread {
                        checkConnectedNetwork(currentSsid)
                    }
                })


        // Answer from the retry prompt as (isSuccess, key, extra). The branches run only for a
        // success with a key. After any answer, provisionedSsid and pendingPassphrase are cleared
        // and the prompt is hidden, so the branches must read them before the reset at the end.
        connectDisposables.add(viewModel.retryConnectionSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: Triple<Boolean, String?, Any?> ->
                    val isSuccess = result.first
                    val key = result.second
                    if (isSuccess && key != null) {

                        when (key) {
                            "connectWifiConfig", "connectTryAgainSuccess" -> {
                                // WifiInfo.getSSID returns the name wrapped in double quotes when
                                // it decodes as UTF-8. That is why these checks use contains
                                // rather than equals.
                                val currentSsid = viewModel.wifiManager.connectionInfo.ssid
                                // A current SSID that contains the device SSID means the phone is
                                // still on the device network, so the chosen network (rawSsid, the
                                // one last pushed) can go straight to the device again. Otherwise
                                // provisioning starts over to reconnect first.
                                if (currentSsid.contains(viewModel.deviceSsid)) {
                                    viewModel.pushWifiConfig(viewModel.rawSsid, viewModel.pendingPassphrase, viewModel.securityType)
                                } else {
                                    viewModel.startProvisioning(viewModel.deviceSsid)
                                }
                            }
                            "connectWifiConfigError", "connectTryAgainFail", "connectDeviceWifiFetchingFailure" -> {
                                // After an error or a failed fetch, staying on the device network
                                // means only the scan is fetched again. Any other network restarts
                                // provisioning.
                                val currentSsid = viewModel.wifiManager.connectionInfo.ssid
                                if (currentSsid.contains(viewModel.deviceSsid)) {
                                    displayState(SetupState.DEVICE_WIFI_FETCHING)
                                    viewModel.fetchDeviceScan(viewModel.deviceSsid)
                                } else {
                                    viewModel.startProvisioning(viewModel.deviceSsid)
                                }
                            }
                            "connectStartProvision" -> {
                                // Sent by SSID_CONNECT_FAILURE in displayState.
                                viewModel.startProvisioning(viewModel.deviceSsid)
                            }
                            "connectAndroid10ProvisionComplete" -> {
                                // Sent by the reconnect-request handler, which sets
                                // provisionedSsid to deviceSsid first. The retry restarts the 100
                                // s timer, provisions that SSID and requests the network again.
                                startConnectTimer()
                                displayState(SetupState.SSID_CONNECTING)
                                viewModel.startProvisioning(viewModel.provisionedSsid!!)

                                viewModel.remoteSetup.requestNetwork(this)
                            }
                            else -> {
                            }
                        }
                    }
                    // Clears these even when the answer was not a success, so a declined retry
                    // drops the kept passphrase.
                    viewModel.provisionedSsid = null
                    viewModel.pendingPassphrase = null
                    hideConnectAgainFragment()
                })

        // Pull-to-refresh only fetches the scan again; the result arrives through observeWifiScan.
        binding.swipeRefresh.setOnRefreshListener {
            AppLogger.logDebug(TAG, logger, "should refresh!", true)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        }

        AppLogger.logDebug(TAG, logger, "OS greaterThan Q:" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) + ", isAndroid10ReadyToConnect:" + android10UseOnly, true)

        // The SSID-ready signal starts provisioning for that SSID and asks remoteSetup for the
        // network, with this activity as listener.
        connectDisposables.add(viewModel.observeSsidReady()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { ssid: String ->
                    AppLogger.logDebug(TAG, logger, "connectToDevice success $ssid", true)
                    viewModel.startProvisioning(ssid)
                    viewModel.remoteSetup.requestNetwork(this)
                })
        // Reached by the 100 s timeout or a failed connectToDevice. It clears the timers and shows
        // the retry prompt, whose answer provisions deviceSsid again.
        connectDisposables.add(viewModel.observeReconnectRequests()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _: Unit ->
                    AppLogger.logDebug(TAG, logger, "connectToDevice failure", true)
                    mainHandler.removeCallbacksAndMessages(null)
                    viewModel.provisionedSsid = viewModel.deviceSsid
                    showConnectAgain("connectAndroid10ProvisionComplete")
                })

        // Start step. On Q and above the timeout starts before either connect path. Below Q
        // provisioning starts only for a non-empty device SSID, and an empty SSID finishes at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            startConnectTimer()

            if (android10UseOnly) {

                displayState(SetupState.SSID_CONNECTING)

                // Success emits the SSID on connectSuccessSubject. Failure emits on
                // reconnectRequestSubject, the same path as the timeout.
                connectToDevice(viewModel.deviceSsid, viewModel.deviceModel?.code,
                        { ssid: String -> viewModel.connectSuccessSubject.onNext(ssid) },
                        { viewModel.reconnectRequestSubject.onNext(Unit) })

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


    /**
     * Disposes every subscription, then gives the network back. On Q and above the listener is
     * dropped. Below Q, if no config reached the device and the phone ended on another network id,
     * the launch network is rejoined; otherwise, on M and above, the process network binding is
     * cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        // clear disposables that are being maintained in the observer pattern to avoid memory leaks
        disposables.dispose()
        stateDisposables.dispose()
        wifiDisposables.dispose()
        connectDisposables.dispose()
        // The process is unbound only while the device has not got its config (configPushed).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.remoteSetup.unregister(this)

            if (!viewModel.configPushed) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.remoteSetup.unbind()
            }
        } else if (!viewModel.configPushed && viewModel.currentNetworkId != viewModel.savedNetworkId) {
            AppLogger.logDebug(TAG, logger, "reconnect....currentNetworkID:${viewModel.currentNetworkId}.......originalNetworkID:${viewModel.savedNetworkId}", true)
            // Reconnects to the network id recorded in onCreate.
            viewModel.reconnectNetwork(viewModel.savedNetworkId)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
            // Passing null removes any network binding from the process.
            viewModel.connectivityManager.bindProcessToNetwork(null)
        }
    }

    /**
     * The receiver is registered only below Q, matching the unregister in onStop.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        }
    }

    /**
     * Clears the connect timers. Nothing restarts them in onStart, so a screen that was stopped
     * has no running timeout.
     */
    override fun onStop() {
        super.onStop()
        mainHandler.removeCallbacksAndMessages(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above, the device network is released only while no config has been pushed.
            if (!viewModel.configPushed) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.remoteSetup.unbind()
            }
        } else {
            // Below Q, the Wi-Fi receiver is dropped, and on M and above the process binding is
            // cleared regardless of configPushed.
            unregisterReceiver(wifiStateReceiver)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppLogger.logDebug(TAG, logger, "Unbinding process from network", true)
                viewModel.connectivityManager.bindProcessToNetwork(null)
            }
        }
    }

    /**
     * Called by remoteSetup when the network request fails. The failure state shows the retry
     * prompt with "connectStartProvision", which provisions deviceSsid again.
     */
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
     * (configPushed).
     */
    private fun checkPersistedNetwork(currentSsid: String) {
        if (currentSsid.contains(viewModel.deviceSsid)) {
            displayState(SetupState.SSID_CONNECT_SUCCESS)
            displayState(SetupState.DEVICE_WIFI_FETCHING)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        } else if (!currentSsid.contains(viewModel.savedSsid!!) && !currentSsid.contains(viewModel.rawSsid)) {
            // On an unrelated network, only a pushed config counts. It sets result 19 and then
            // shows success, which runs postToServer. Without a push, nothing happens. savedSsid
            // must be non-null here.
            AppLogger.logDebug(TAG, logger, "connected to some other network? $currentSsid vs ${viewModel.deviceSsid} vs ${viewModel.deviceSsid}", true)
            if (viewModel.configPushed) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
                return
            }
        } else {
            // On the launch network or the chosen one, a missing push is reported as failure with
            // result 19. Both outcomes run postToServer through displayState.
            if (!viewModel.configPushed) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_FAILURE)
                return
            }
            displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
        }
    }

    /**
     * Same decision as checkPersistedNetwork with two differences. On the device network it first
     * builds a device HTTP client for deviceSsid. On an unrelated network it only logs, whatever
     * configPushed is.
     */
    private fun checkConnectedNetwork(currentSsid: String) {
        if (currentSsid.contains(viewModel.deviceSsid)) {
            // The client is built before the fetch below, which runs on the device network.
            viewModel.httpClient = ServiceGenerator.getClient(applicationContext, viewModel.deviceSsid, false)
            displayState(SetupState.SSID_CONNECT_SUCCESS)
            displayState(SetupState.DEVICE_WIFI_FETCHING)
            viewModel.fetchDeviceScan(viewModel.deviceSsid)
        } else if (!currentSsid.contains(viewModel.savedSsid!!) && !currentSsid.contains(viewModel.rawSsid)) {
            AppLogger.logDebug(TAG, logger, "connected to some other network? $currentSsid vs ${viewModel.deviceSsid} vs ${viewModel.deviceSsid}", true)
        } else {
            if (!viewModel.configPushed) {
                AppLogger.logDebug(TAG, logger, "reconnected but we never posted to device", true)
                setResult(19, Intent().putExtra("devId", viewModel.deviceSsid))
                displayState(SetupState.RECONNECT_ORIGINAL_SSID_FAILURE)
                return
            }
            displayState(SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS)
        }
    }


    /**
     * Parses the device scan JSON into network entries, shows them and wires taps to the password
     * prompt or a direct push. Invalid JSON leaves root null, so the set stays empty and the flow
     * ends in handleWifiNotFound(true).
     */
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
            if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code) {
                // Only the WIFI_SMOKE_CO and BLE_SMOKE_CO models read these ids. optString gives
                // "" when a key is missing.
                viewModel.deviceId = root.optString("device_id")
                viewModel.instanceId = root.optString("instance_id")
            }
            // A missing or non-array "access_points" yields no entries.
            val accessPoints = root.optJSONArray("access_points")
            if (accessPoints != null) {
                for (i in 0 until accessPoints.length()) {
                    // Array items that are not objects are skipped.
                    val point = accessPoints.optJSONObject(i)
                    if (point != null) {
                        "scan result: ${accessPoints[i]}"
                        // Entries with a missing or empty "ssid" are skipped.
                        val escapedSsid = point.optString("ssid")
                        if (escapedSsid.isNotEmpty()) {
                            //as we have escaped SSID, we will provision against the escaped SSID, but show the unescaped name for the user:
                            var unescapedSsid = escapedSsid
                            if (escapedSsid.startsWith("0x")) {
                                //this is an escaped SSID, so we display the unescaped version to the user
                                val str = escapedSsid.substring(2)
                                // The buffer holds half the hex digit count. A name that only
                                // looks escaped (an odd digit count, a non-hex pair, such as
                                // "0xGarage") is shown as it came.
                                try {
                                    // For "0x414243", str is "414243" (6 digits), so 3 bytes are
                                    // allocated and filled with 0x41, 0x42 and 0x43. Decoded as
                                    // UTF-8 this shows "ABC".
                                    val buffer = ByteBuffer.allocate(str.length / 2)
                                    var j = 0
                                    while (j < str.length) {
                                        buffer.put(Integer.parseInt(str.substring(j, j + 2), 16).toByte())
                                        j += 2
                                    }
                                    (buffer as Buffer).rewind()
                                    val cs = Charset.forName("UTF-8")
                                    unescapedSsid = cs.decode(buffer).toString()
                                } catch (e: RuntimeException) {
                                    // not hex: unescapedSsid stays the name as it came
                                }
                            }
                            // The display name is shown, the escaped form is kept as rawSsid for
                            // pushing, and security_mode is "" when absent. The set keeps entries
                            // that are equal under SimpleScanResult's equals only once.
                            networkResultSet.add(SimpleScanResult(unescapedSsid, escapedSsid, point.optString("security_mode")))
                        }
                    }
                }
            }
        }
        // With no usable entry, haltRetries = true leads to the no-Wi-Fi screen once a network has
        // been chosen. An empty rawSsid gives the generic error instead.
        if (networkResultSet.isEmpty()) {
            handleWifiNotFound(true)
            return
        } else {
            adapter = SimpleScanAdapter(networkResultSet.toList())
        }
        adapter?.let {clickedAdapter ->

            clickedAdapter.clickStream.takeUntil(RxView.detaches(binding.scanResults)).subscribe { network: SimpleScanResult ->
                if (passwordFragment != null && passwordFragment?.isVisible != false) return@subscribe
                // Taps are ignored while a password prompt is open. The subscription ends when the
                // list view detaches.
                AppLogger.logDebug(TAG, logger, "wifi selected: $network", true)
                // Open networks are pushed without a password
                if (network.security != "open") {
                    // Any security value other than "open", including an empty one, asks for a
                    // password first.
                    showPasswordFragment(network.ssid, network.rawSsid, network.security)
                } else {
                    viewModel.pushWifiConfig(network.rawSsid, null, network.security)
                }
            }

            // Every call sets a fresh layout manager and adapter, so a refresh replaces the whole
            // list.
            binding.scanResults.layoutManager =LinearLayoutManager(this@ConnectToDeviceActivity)
            binding.scanResults.adapter = clickedAdapter

            // Has the user asked to automatically connect?
            autoConnectSavedNetwork(networkResultSet.toList())
        }
    }

    /**
     * Records the state in viewModel.connectionState, then sets view visibility, the status text
     * and passphraseRequired for it. thumbsUp shows at rotationX 180 for failures and 0 for
     * successes. States not listed only record the state.
     */
    fun displayState(e: SetupState) {
        AppLogger.logDebug(TAG, logger, "displayState....." + e, true)
        viewModel.connectionState = e
        when (e) {
            SetupState.SSID_CONNECTING -> {
                //setup UI for connecting wifi
                viewModel.statusSubject.onNext(connectWifiMessage)
                viewModel.passphraseRequired = false
                // On Q and above the dialog info replaces the status text. Below Q, progress and
                // text appear only while no retry prompt is showing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    binding.progress.visibility = View.VISIBLE
                    binding.connectToDeviceDialogInfo.visibility = View.VISIBLE
                    binding.textView.visibility = View.GONE
                } else if (!isConnectAgainShowing) {
                    binding.progress.visibility = View.VISIBLE
                    binding.textView.visibility = View.VISIBLE
                }
                binding.thumbsUp.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                // The status text is cleared after the connect message has been emitted.
                binding.textView.text = null
            }
            SetupState.SSID_CONNECT_SUCCESS -> {
                //setup UI for successful wifi connection
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progress.visibility = View.VISIBLE
                    binding.textView.visibility = View.VISIBLE

                }
                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.thumbsUp.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.SSID_CONNECT_FAILURE -> {
                //setup UI for failure to log into wifi
                viewModel.statusSubject.onNext(connectFailureMessage)
                // Each failure state sets passphraseRequired to true, and the other handled states
                // set it to false.
                viewModel.passphraseRequired = true
                binding.progress.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE

                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.textView.visibility = View.VISIBLE
                binding.thumbsUp.visibility = View.VISIBLE
                binding.thumbsUp.rotationX = 180f
                // Connect failure always goes to the retry prompt. Once retries are exhausted,
                // showConnectAgain ends the flow in an error screen.
                showConnectAgain("connectStartProvision")

            }
            SetupState.DEVICE_WIFI_FETCHING -> {
                //setup UI for successful wifi connection
                viewModel.statusSubject.onNext(getString(R.string.connected_to) + " " + viewModel.deviceSsid + "\n\n" + getString(R.string.looking_for_wifi))
                // Progress and text appear only while no retry prompt is showing, as in the other
                // in-progress states.
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progress.visibility = View.VISIBLE
                    binding.textView.visibility = View.VISIBLE

                }
                binding.connectToDeviceDialogInfo.visibility = View.GONE
                binding.thumbsUp.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_FETCHING_SUCCESS -> {
                //setup UI for successful fetch of wifi
                viewModel.statusSubject.onNext("")
                viewModel.passphraseRequired = false
                //we got the data, swipe view should be refreshing
                binding.swipeRefresh.isEnabled = true
                // Stops the pull-to-refresh spinner and shows the network list.
                binding.swipeRefresh.isRefreshing = false
                binding.selectLabel.visibility = View.VISIBLE
                binding.selectBandNetwork.visibility = View.VISIBLE
                binding.swipeRefresh.visibility = View.VISIBLE
                binding.progress.visibility = View.GONE
                binding.textView.visibility = View.GONE
                binding.thumbsUp.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_FETCHING_FAILURE -> {
                //setup UI for failure to fetch wifi
                viewModel.statusSubject.onNext(wifiFetchMessage)
                viewModel.passphraseRequired = true
                binding.textView.visibility = View.VISIBLE
                binding.thumbsUp.visibility = View.VISIBLE
                binding.thumbsUp.rotationX = 180f
                binding.progress.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                // The fetch-failure key makes a retry fetch the scan again if the phone is still
                // on the device network.
                showConnectAgain("connectDeviceWifiFetchingFailure")
            }
            SetupState.DEVICE_WIFI_PUSHING -> {
                //setup UI for sending the wifi config
                viewModel.statusSubject.onNext(wifiPushMessage)
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progress.visibility = View.VISIBLE
                    binding.textView.visibility = View.VISIBLE

                }
                binding.thumbsUp.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_PUSH_SUCCESS -> {
                //setup UI for successfully sending wifi
                viewModel.passphraseRequired = false
                // configPushed set here marks that the device got its config. The later reconnect
                // checks and the unbind paths depend on it.
                viewModel.configPushed = true
                // Push success shows no new status text, so textView keeps whatever status was
                // shown last.
                binding.textView.visibility = View.VISIBLE
                binding.thumbsUp.visibility = View.VISIBLE
                binding.thumbsUp.rotationX = 0f
                binding.progress.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.DEVICE_WIFI_PUSH_FAILURE -> {
                //setup UI for failure to send wifi
                viewModel.statusSubject.onNext(wifiPushFailureMessage)
                viewModel.passphraseRequired = true
                binding.textView.visibility = View.VISIBLE
                binding.thumbsUp.visibility = View.VISIBLE
                binding.thumbsUp.rotationX = 180f
                binding.progress.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            SetupState.RECONNECTING_ORIGINAL_SSID -> {
                // setup UI for reconnecting user's original ssid
                viewModel.statusSubject.onNext(registerWifiMessage)
                viewModel.passphraseRequired = false
                if (!isConnectAgainShowing) {
                    binding.progress.visibility = View.VISIBLE
                    binding.textView.visibility = View.VISIBLE
                    binding.thumbsUp.visibility = View.VISIBLE
                    binding.thumbsUp.rotationX = 0f
                }
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
            }
            // Success and failure alike end in postToServer, so reaching either finishes the
            // activity with result 10.
            SetupState.RECONNECT_ORIGINAL_SSID_SUCCESS, SetupState.RECONNECT_ORIGINAL_SSID_FAILURE -> {
                viewModel.passphraseRequired = false
                binding.textView.visibility = View.VISIBLE
                binding.thumbsUp.visibility = View.VISIBLE
                binding.thumbsUp.rotationX = 0f
                binding.progress.visibility = View.GONE
                binding.selectLabel.visibility = View.GONE
                binding.selectBandNetwork.visibility = View.GONE
                binding.swipeRefresh.visibility = View.GONE
                postToServer()
            }
            else -> {
            }
        }
    }


    /**
     * Offers a stored network if the scan lists it. Both stored values must exist. The match is an
     * exact compare with the display name, and the push uses the stored name and password with
     * null security.
     */
    fun autoConnectSavedNetwork(networks: List<SimpleScanResult>) {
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
            // The lambda pushes the stored credentials with null security.
            showWifiSsidDialog(ssid, password) {
                viewModel.pushWifiConfig(ssid, password, null)
            }
        }
    }

    /**
     * Writes the collected setup values into the activity's own launch intent and returns it with
     * result 10 before finishing. Extras written here replace those of the same name, and other
     * launch extras remain. devId carries viewModel.timestamp, and serial carries deviceId.
     */
    fun postToServer() {
        AppLogger.logDebug(TAG, logger, "should post to server now", true)

        intent.putExtra("ssid", viewModel.rawSsid)
                .putExtra("selected_passphrase", viewModel.passphrase)
                .putExtra("model", viewModel.deviceModel)
                .putExtra("devId", viewModel.timestamp )
                .putExtra("token", viewModel.token)
                .putExtra("serial", viewModel.deviceId)
                .putExtra("instance", viewModel.instanceId)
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
