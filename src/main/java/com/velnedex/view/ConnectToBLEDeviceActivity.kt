/*
 * Runs the setup of a Bluetooth LE detector through a Blufi client. It connects over GATT,
 * negotiates security and reads a nonce from the device. The nonce is signed through the view
 * model, the signature is posted back, and the device is asked to scan for Wi-Fi. The user's
 * network choice and password then become station parameters for the device. Progress is a chain
 * of callbacks: gattCallback and blufiCallback react to the device, the Rx subscriptions made in
 * onCreate react to view model results, and most steps re-arm a 30-second BLE timer or a
 * 120-second Wi-Fi timer held on two main-thread handlers. Many failures pass through
 * tryConnectAgain, which allows one automatic retry per fresh connection before an error screen;
 * success is reached when the device has reported both an instance id and a thing name, which
 * opens AttachDeviceActivity. connectToBLE has to run first, because it creates bleClient,
 * installs both callback objects and resets the activity's progress flags.
 */
package com.velnedex.view

import app.scan.adapter.WifiScanAdapter
import app.analytics.Screen
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.setup2.BaseBluetoothActivity
import app.bridge.AppLogger
import app.bridge.DeviceModelResolver
import app.bridge.ProfileHelper
import app.bridge.TimeZoneUtils
import bridge.ToastUtils
import com.google.gson.Gson
import com.velnedex.App
import com.velnedex.api.NonceResponse
import com.velnedex.model.BLESignature
import com.velnedex.model.BLESignatureData
import com.velnedex.model.DeviceModel
import com.lorvelio.android.monitor1.R
import app.binding.WifiScanFragmentBinding
import app.model.ErrorCode
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import lorvelio.secure.AppPreferences
import app.setup.WifiPasswordFragment
import app.wifi.setup.WifiSetupViewModel
import app.wifi.setup.BleWifiSetupViewModel
import java.util.Locale
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiEnvParams
import blufi.espressif.params.BlufiParameter
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse
import blufi.espressif.response.BlufiVersionResponse
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * This Activity used to scan for signed nonce and get the signed nonce and negotiate security
 * Then it starts connecting the selected scanned Wifi Name and password for CO Detector
 */
class ConnectToBLEDeviceActivity : BaseBluetoothActivity(){

    /**
     * Created on first use; it is passed with TAG to every AppLogger call so log lines carry this
     * class's logger.
     */
    private val log: Logger by lazy { LoggerFactory.getLogger(ConnectToBLEDeviceActivity::class.java) }
    /**
     * ViewModelProviders.of(this).get returns one instance per class for this activity, so
     * deviceViewModel and deviceStateViewModel below are the same BleWifiSetupViewModel object;
     * wifiErrorCount and _wifiResultSubject reached through either name are shared state.
     */
    private val deviceViewModel: BleWifiSetupViewModel by lazy { ViewModelProviders.of(this).get(BleWifiSetupViewModel::class.java) }
    /**
     * A separate view model; in the code here it is only used by checkSavedWifi, which pushes the
     * saved credentials into its connectionSubject.
     */
    private val wifiViewModel: WifiSetupViewModel by lazy { ViewModelProviders.of(this).get(WifiSetupViewModel::class.java) }
    private val deviceStateViewModel: BleWifiSetupViewModel by lazy { ViewModelProviders.of(this).get(BleWifiSetupViewModel::class.java) }

    /**
     * Holds the subscriptions made in onCreate so onDestroy can dispose them together. The Wi-Fi
     * list click subscription is not added here; it ends through takeUntil when the list view
     * detaches.
     */
    private val disposables= CompositeDisposable()

    /**
     * lateinit and assigned in onCreate from childView, so any view access before onCreate has
     * bound it throws.
     */
    private lateinit var binding: WifiScanFragmentBinding
    /**
     * Current Blufi client for the link. connectToBLE replaces it, the BLE timeout closes and
     * clears it when no nonce was parsed, and each sender reads it into a local and checks for
     * null, so a step that finds no client does nothing.
     */
    private var bleClient: BlufiClient? = null

    /**
     * Assigned in onCreate from the application context's WIFI_SERVICE.
     */
    private lateinit var wifiManager: WifiManager
    private var wifiAdapter: WifiScanAdapter? = null
    /**
     * Set only while a password form has been added; hideWifiPasswordFragment removes the fragment
     * and sets this back to null, and onBackPressed uses it to decide whether back closes the form
     * or the screen.
     */
    private var wifiPasswordFragment: WifiPasswordFragment? = null
    @Suppress("MemberVisibilityCanBePrivate", "PrivatePropertyName")
    private val errorDelayMs: Long = 10
    @Suppress("MemberVisibilityCanBePrivate")
    private val pendingDelayMs: Long = 2000
    @Suppress("MemberVisibilityCanBePrivate")
    private val bleTimeoutMs: Long = 30000
    @Suppress("MemberVisibilityCanBePrivate")
    private val wifiTimeoutMs: Long = 120000
    @Suppress("MemberVisibilityCanBePrivate")
    private val wifiDelayMs: Long = 2000
    @Suppress("MemberVisibilityCanBePrivate")
    private val unusedDelayMs: Long = 500
    /**
     * Automatic retries used since the last fresh connect; connectToBLE resets it to 0 only when
     * not called as a retry, and tryConnectAgain compares it with maxConnectAgain.
     */
    private var connectAgainCount: Int = 0
    /**
     * True from the moment tryConnectAgain publishes a retry until the retry subscription,
     * connectToWifi, showWifiList or the completion check in parseDeviceData clears it; while
     * true, further tryConnectAgain calls only log.
     */
    private var connectAgainShowing: Boolean = false
    /**
     * Set by checkSavedWifi when the saved network is accepted; connectToWifi reads it once to
     * choose the status text and then clears it.
     */
    private var passwordPending: Boolean = false
    /**
     * Becomes true only when parseDeviceData handles the nonce message; until then a BLE timeout
     * closes and drops bleClient before requesting a retry.
     */
    private var bleConnected: Boolean = false
    /**
     * Set in onWifiConnected; while true, tryConnectAgain only cancels the Wi-Fi timer and the
     * Wi-Fi timeout shows nothing. connectToBLE and the delayed body of connectToWifi set it back
     * to false.
     */
    private var wifiConnected: Boolean = false

    /**
     * Reset to 0 by connectToBLE and onWifiConnected and compared with maxOutOfRangeCount in
     * onGattDisconnected.
     */
    private var outOfRangeCount: Int = 0
    /**
     * Counts AP_NOT_FOUND_ERROR rescans. connectToBLE does not reset it, so the limit in
     * handleConnectionError holds across retries for the life of this activity.
     */
    private var apRetryCount: Int = 0

    @Suppress("MemberVisibilityCanBePrivate")
    private val maxOutOfRangeCount: Int = 3
    /**
     * With a limit of 1, a fresh connection gets one automatic retry: the first failure moves
     * connectAgainCount from 0 to 1 and retries, the next failure finds 1 >= 1 and shows the error
     * screen.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private val maxConnectAgain: Int = 1

    /**
     * Both handlers use the no-argument Handler constructor while the activity is being built, so
     * they post to the main looper. bleHandler carries only the BLE timeout and wifiHandler only
     * the Wi-Fi timeout, so removeCallbacksAndMessages(null) on one cancels that timer alone.
     */
    private val bleHandler: Handler = Handler()
    private val wifiHandler: Handler = Handler()

    // GATT callbacks of the BLE connection to the device
    private val gattCallback = object : BluetoothGattCallback() {
        // A failed write ends the link; the resulting disconnect comes back through
        // onConnectionStateChange and from there reaches onGattDisconnected.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect()
            }
        }

        // A clean disconnect (GATT_SUCCESS with STATE_DISCONNECTED) closes gatt and hands
        // GATT_SUCCESS on, which onGattDisconnected only logs after setting isLinkDropped. Any
        // other status goes to onGattDisconnected whatever newState is, and there the failure
        // handling runs. A clean STATE_CONNECTED is only logged; the next step starts from
        // onGattPrepared.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            AppLogger.logDebug(TAG, log, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    gatt.device.address, status, newState), true)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onConnectionStateChange() GATT_SUCCESS", true)
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        AppLogger.logDebug(TAG, log, "onConnectionStateChange() STATE_CONNECTED", true)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        AppLogger.logDebug(TAG, log, "onConnectionStateChange() STATE_DISCONNECTED", true)
                        // gatt is closed before the handler runs; with a GATT_SUCCESS status
                        // onGattDisconnected reaches none of its own close calls.
                        gatt.close()
                        onGattDisconnected(gatt, status, newState)
                    }
                }

            } else {
                AppLogger.logDebug(TAG, log, "onConnectionStateChange() GATT_FAILURE", true)
                // The real failure status is passed on; onGattDisconnected uses it to separate the
                // status it reports as out of range from other disconnects.
                onGattDisconnected(gatt, status, newState)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            AppLogger.logDebug(TAG, log, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status), true)
            if (descriptor.uuid == BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR && (descriptor.characteristic.uuid == BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC || descriptor.characteristic.uuid == BlufiParameter.UUID_WRITE_CHARACTERISTIC)) {
                val info = String.format(Locale.ENGLISH, "Set notification enable %s", if (status == BluetoothGatt.GATT_SUCCESS) " complete" else " failed")
            }
        }

        // The MTU callback is the only trigger for negotiateSecurity; a failed MTU change only
        // logs, which leaves the BLE timer to request a retry.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            AppLogger.logDebug(TAG, log, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu), true)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onMtuChanged() GATT_SUCCESS", true)

                // Negotiation starts from the MTU callback only while isLinkDropped is unset. After
                // any disconnect has been handled, a renegotiated MTU does not restart the
                // security handshake.
                if (!deviceViewModel.isLinkDropped) {
                    negotiateSecurity()
                }
            }
            else{
                AppLogger.logDebug(TAG, log, "onMtuChanged() GATT_FAILURE", true)
            }

        }

        // A failed discovery disconnects, which then reaches onGattDisconnected through
        // onConnectionStateChange.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            AppLogger.logDebug(TAG, log, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status), true)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onServicesDiscovered() GATT_SUCCESS", true)
                gatt.disconnect()
            }

        }
    }

    /**
     * Blufi protocol callbacks. Each success moves setup one step forward, and most failures call
     * tryConnectAgain with the request code of the step to repeat; STATUS_SUCCESS is the value
     * compared against for success.
     */
    private val blufiCallback = object : BlufiCallback() {
        @SuppressLint("CheckResult")
        override fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse) {
            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onDeviceStatusResponse() STATUS_SUCCESS", true)
                val info = response.generateValidInfo()
                AppLogger.logDebug(TAG, log, "device status: $info", true)
            } else {
                AppLogger.logDebug(TAG, log, "onDeviceStatusResponse() STATUS_FAILURE", true)
            }
        }

        override fun onDeviceVersionResponse(client: BlufiClient, status: Int, response: BlufiVersionResponse) {
            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onDeviceStatusResponse() STATUS_SUCCESS", true)

            } else {
                AppLogger.logDebug(TAG, log, "onDeviceStatusResponse() STATUS_FAILURE", true)
            }

        }

        @SuppressLint("CheckResult")
        override fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>) {
            // Any successful scan answer, empty or not, cancels the BLE timer armed in scanWifi.
            // An empty list leaves for the no-Wi-Fi error screen; a non-empty one stops the
            // pull-to-refresh spinner and fills the list. A failed scan only logs and leaves the
            // timer running to request a retry.
            if (status == STATUS_SUCCESS) {
                bleHandler.removeCallbacksAndMessages(null)
                AppLogger.logDebug(TAG, log, "onDeviceScanResult() STATUS_SUCCESS", true)

                if (results.isEmpty()) {
                    showNoWifiNetworkDetected("No Wifi List found")
                } else {
                    binding.wifiList.visibility = View.VISIBLE

                    binding.swipeRefresh.isRefreshing = false
                    showWifiList(ArrayList(results))
                }
            } else {
                AppLogger.logDebug(TAG, log, "onDeviceScanResult() STATUS_FAILURE", true)
            }
        }

        @SuppressLint("CheckResult")
        override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onNegotiateSecurityResult() STATUS_SUCCESS", true)
                deviceViewModel.isBusy = true
                getDeviceNonce()

            } else {
                AppLogger.logDebug(TAG, log, "onNegotiateSecurityResult() STATUS_FAILURE", true)
            }
        }

        // Answer to bleClient.configure from the params subscription. Success is only logged,
        // since onWifiConnected is reached later through parseDeviceData; failure retries from a
        // fresh BLE connection.
        override fun onPostConfigureParams(client: BlufiClient, status: Int) {
            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onPostConfigureParams() STATUS_SUCCESS", true)
            } else {
                AppLogger.logDebug(TAG, log, "onPostConfigureParams() STATUS_FAILURE", true)
                tryConnectAgain("CONNECT_IAQ_BLE","Wifi Password Sending failed to Device")
            }
        }

        // Device messages are UTF-8 JSON text that parseDeviceData dispatches on its type field. A
        // receive failure retries by resending the signed nonce.
        override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray) {
            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onReceiveCustomData() STATUS_SUCCESS", true)
                val message = String(data, Charsets.UTF_8)
                parseDeviceData(message)

            } else {
                AppLogger.logDebug(TAG, log, "onReceiveCustomData() STATUS_FAILURE", true)
                tryConnectAgain("CONNECT_IAQ_NONCE","Data Receive Failed from Device")
            }
        }

        // Cancels the timer set by sendUserInfoToDevice. On success, after pendingDelayMs, the
        // overlay is hidden and the device is asked to scan for networks; failure retries the BLE
        // connection.
        override fun onPostUserInfoResult(client: BlufiClient?, status: Int, data: ByteArray?) {
            bleHandler.removeCallbacksAndMessages(null)

            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onPostCustomDataResult() STATUS_SUCCESS", true)
                showConnectingStatus(getString(R.string.connected_to) + " '${deviceViewModel.bluetoothDevice?.name}'\n\n"+ getString(R.string.looking_for_wifi))

                Handler().postDelayed({
                    hideConnectingStatus()
                    scanWifi()
                }, pendingDelayMs)

            } else {
                AppLogger.logDebug(TAG, log, "onPostCustomDataResult() STATUS_FAILURE", true)
                tryConnectAgain("CONNECT_IAQ_BLE","Post Data of User is failed for Orchid/Athena")
            }
        }

        // Answer to the signed nonce posted by sendNonceToDevice. On success, after
        // pendingDelayMs, the device is marked ready; Wi-Fi devices then receive user info and
        // others go straight to a network scan. A failure is reported as a failed signature check
        // and the whole BLE connection is retried.
        override fun onPostCustomDataResult(client: BlufiClient, status: Int, data: ByteArray) {
            bleHandler.removeCallbacksAndMessages(null)

            if (status == STATUS_SUCCESS) {
                AppLogger.logDebug(TAG, log, "onPostCustomDataResult() STATUS_SUCCESS", true)
                var lookingForWifiMessage = getString(R.string.looking_for_wifi)
                if(deviceViewModel.isWifiDevice) lookingForWifiMessage = getString(R.string.sending_user_info)
                showConnectingStatus(getString(R.string.connected_to) + " '${deviceViewModel.bluetoothDevice?.name}'\n\n"+ lookingForWifiMessage)

                Handler().postDelayed({
                    hideConnectingStatus()
                    // Once isDeviceReady is true, handleConnectionError no longer resends the
                    // nonce for AUTH_DATA_PARSE_ERROR, AUTH_DATA_INVALID, UNKNOWN or
                    // CLOUD_REGISTER_ERROR and ignores them.
                    deviceViewModel.isDeviceReady = true
                    if(deviceViewModel.isWifiDevice)
                        sendUserInfoToDevice()
                    else
                        scanWifi()

                }, pendingDelayMs)
            } else {
                AppLogger.logDebug(TAG, log, "onPostCustomDataResult() STATUS_FAILURE", true)
                tryConnectAgain("CONNECT_IAQ_BLE","Signed Nonce verification failed")
            }
        }


        override fun onError(client: BlufiClient, status: Int) {
            // The ErrorCode is obtained from AP_AUTH_ERROR.withCode(status), and
            // handleConnectionError picks the recovery from the resulting value.
            val error = ErrorCode.AP_AUTH_ERROR.withCode(status)
            AppLogger.logDebug(TAG, log, "onError() error: ${error.name}($status)", true)
            handleConnectionError(error)
        }

        override fun onReceiveData(client: BlufiClient?, status: Int, data: ByteArray?, type: Int) {
            Log.e("TAG","type $type data: $data")
        }

        // Once the Blufi service and its write and notify characteristics are ready, a 128-byte
        // MTU is requested; negotiation starts only from onMtuChanged, so a refused request leaves
        // the BLE timer to move things on.
        override fun onGattPrepared(client: BlufiClient, gatt: BluetoothGatt, service: BluetoothGattService, writeChar: BluetoothGattCharacteristic, notifyChar: BluetoothGattCharacteristic) {
            val mtu = 128
            AppLogger.logDebug(TAG, log, "onGattPrepared() Request MTU $mtu", true)
            if (!gatt.requestMtu(mtu)) AppLogger.logDebug(TAG, log, "onGattPrepared() Request mtu failed", true)

        }
    }


    override fun getScreenName(): String {
        return Screen.WIFI_DETECTOR_SELECT.value
    }

    /**
     * Copies the setup extras into the view model, wires the list, retry, nonce, password and
     * params subscriptions, and connects at once only if Bluetooth is already on; otherwise
     * onBluetoothReady(true) starts the connection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_to_ble_device)

        binding = WifiScanFragmentBinding.bind(childView)
        setupToolbar()

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)

        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The device comes from the KEY_BLE_DEVICE extra; when it or its name is missing the title
        // falls back to Unknown.
        deviceViewModel.bluetoothDevice = intent.getParcelableExtra("KEY_BLE_DEVICE")
        AppLogger.logDebug(TAG, log, "onCreate: device: ${deviceViewModel.bluetoothDevice?.name}", true)
        val deviceName = if(deviceViewModel.bluetoothDevice?.name == null) "Unknown" else deviceViewModel.bluetoothDevice?.name
        title = deviceName
        deviceViewModel.deviceModel = intent.getSerializableExtra("model") as DeviceModel?
        deviceViewModel.isManualFlow = intent.getBooleanExtra("manualFlow", false)
        deviceViewModel.deviceName = intent.getStringExtra("serial")
        deviceViewModel.waterLeakRevision = intent.getStringExtra("waterleak_revA_or_revB")
        deviceViewModel.isWifiResetFlow = intent.getBooleanExtra("wifiResetFlow", false)

        binding.scanResults.layoutManager = LinearLayoutManager(this)
        wifiAdapter = WifiScanAdapter(deviceViewModel.scanResults)
        binding.scanResults.adapter = wifiAdapter

        // Pull-to-refresh asks the device for a new scan; onDeviceScanResult stops the spinner
        // when a non-empty list comes back.
        binding.swipeRefresh.setOnRefreshListener {
            AppLogger.logDebug(TAG, log, "swiperefresh...called", true)
            scanWifi()

        }

        // Retry dispatcher: each request code names the step to repeat. CONNECT_IAQ_BLE reconnects
        // as a retry so connectAgainCount is kept, the Wi-Fi and cloud codes rerun connectToWifi,
        // CONNECT_IAQ_NONCE resends the signed nonce, and the two scan codes rescan.
        // connectAgainShowing is cleared first so the repeated step can report its own failure; an
        // unlisted code only clears the flag.
        disposables.add(deviceViewModel.connectResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    val requestCode = result.second
                    connectAgainShowing = false
                    when(requestCode){
                        "CONNECT_IAQ_BLE" ->
                            connectToBLE(true)
                        "CONNECT_IAQ_WIFI","CONNECT_IAQ_WIFI_TIMEOUT","CONNECT_CLOUD_REGISTER_ERROR" ->
                            connectToWifi()
                        "CONNECT_IAQ_NONCE" ->
                            sendNonceToDevice()
                        "CONNECT_IAQ_SHOW_WIFI" ->
                            scanWifi()
                        "CONNECT_IAQ_EMPTY_PASSWORD" ->
                            resetScan()
                    }

                })

        // Delivers the server's answer after requestNonceSignature; parseNonceSignature checks it
        // and schedules sendNonceToDevice.
        disposables.add(deviceViewModel.nonceObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    AppLogger.logDebug(TAG, log, "sendNonceSuccess: $response", true)
                    parseNonceSignature(response)
                })

        // Any error from the nonce request is retried as a full BLE reconnect.
        disposables.add(deviceViewModel.errorObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe { throwable ->
                    AppLogger.logDebug(TAG, log, "sendNonce error: ${throwable.localizedMessage}", true)
                    tryConnectAgain("CONNECT_IAQ_BLE","Nonce not Received from API")
                })

        // ssidBytes falls back to an empty array and is never null, so the early return never
        // fires. The SSID text goes to the password form as its raw SSID.
        wifiAdapter?.getClickStream()?.takeUntil(RxView.detaches(binding.scanResults))?.subscribe { scanResult: BlufiScanResult ->
            AppLogger.logDebug(TAG, log, "wifi clicked: ${scanResult.ssid}", true)
            deviceViewModel.ssid = scanResult.ssid
            deviceViewModel.ssidBytes = deviceViewModel.ssid?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            if (deviceViewModel.ssidBytes == null) return@subscribe

            hideWifiList()

            if (deviceViewModel.ssid != null && deviceViewModel.ssidBytes != null) {
                // Picking a network resets wifiErrorCount, which failed joins count up in
                // handleConnectionError, and opens the password form with the SSID text used both
                // as display and raw SSID.
                deviceStateViewModel.wifiErrorCount = 0
                showWifiPasswordFragment(
                        deviceViewModel.ssid!!,
                        deviceViewModel.ssid!!,
                        null
                )
            }
        }

        // Only the password is taken from the triple; the SSID stays the one chosen from the list
        // or the saved network. The form and list are hidden before connectToWifi shows its
        // status.
        disposables.add(deviceViewModel.wifiResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe { credentials ->
                    val (_, password, _) = credentials
                    deviceViewModel.password = password
                    hideWifiPasswordFragment()
                    hideWifiList()
                    connectToWifi()
                })

        // Station parameters are sent only when authToken is set and a client exists; otherwise
        // the params are stored and only a log line is written. The boolean passed to configure
        // follows isWifiDevice.
        disposables.add(deviceViewModel.paramsObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe { params ->
                    deviceViewModel.params = params
                    if (deviceViewModel.authToken != null && bleClient != null) {
                        val stationParams = deviceViewModel.getStationParams()
                        deviceViewModel.logParams(stationParams)
                        if(deviceViewModel.isWifiDevice){
                            bleClient!!.configure(stationParams, true)
                            Log.e("TAG","SSID and Password Sent..")
                        }
                        else
                            bleClient!!.configure(stationParams, false)
                    } else {
                        AppLogger.logDebug(TAG, log, "params null", true)
                    }
                })

        // Shows a toast naming the network that could not be joined; the setup flow is not changed
        // here.
        disposables.add(deviceViewModel.ssidObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe { ssid -> ToastUtils.show(this, getString(R.string.cant_connect) + ssid) })


        // isBluetoothEnabled comes from the base class; when it is false nothing connects until
        // onBluetoothReady is called with true.
        if (isBluetoothEnabled()) {
            connectToBLE()
        }
    }

    /**
     * Back first closes an open password form and shows the network list again. Otherwise manual
     * and Wi-Fi-reset flows go through super.onBackPressed, while other flows finish this activity
     * directly.
     */
    override fun onBackPressed() {
        if (wifiPasswordFragment != null && wifiPasswordFragment!!.isVisible) {
            hideWifiPasswordFragment()
            binding.wifiList.visibility = View.VISIBLE
        }
        else {
            if (deviceViewModel.isManualFlow || deviceViewModel.isWifiResetFlow) {
                super.onBackPressed()
            }
            else {
                finish()
            }
        }
    }

    /**
     * Cancels both timeouts and disposes the subscriptions before closing the link, so no timer
     * runnable or subscription from this screen runs against the destroyed activity's handlers.
     */
    override fun onDestroy() {
        super.onDestroy()
        bleHandler.removeCallbacksAndMessages(null)
        wifiHandler.removeCallbacksAndMessages(null)
        disposables.dispose()
        disconnectGatt()
    }

    /**
     * Both status helpers post to the UI thread, so Blufi callbacks can call them directly.
     */
    private fun hideConnectingStatus() {
        runOnUiThread {
            binding.configureLoading.visibility = View.GONE
            binding.configureLoadingText.visibility = View.GONE
        }
    }

    private fun showConnectingStatus(text: String) {
        runOnUiThread {
            binding.configureLoading.visibility = View.VISIBLE
            binding.configureLoading.playAnimation()
            binding.configureLoadingText.visibility = View.VISIBLE
            binding.configureLoadingText.text = text
        }
    }

    /**
     * Unlike the status helpers, this changes the view directly and has to be called on the main
     * thread.
     */
    private fun hideWifiList() {
        binding.wifiList.visibility = View.GONE
    }

    /**
     * Base-class hook; an enabled adapter starts a fresh connection, a disabled one does nothing
     * here.
     */
    override fun onBluetoothReady(enabled: Boolean) {
        super.onBluetoothReady(enabled)
        if (enabled) {
            connectToBLE()
        }
    }

    /**
     * Final success step, reached from parseDeviceData once instanceId and serial are both known.
     * It marks Wi-Fi as connected, which makes tryConnectAgain and the Wi-Fi timeout stand down,
     * shows the success image, and after one second opens AttachDeviceActivity with the collected
     * identifiers and finishes.
     */
    fun onWifiConnected() {
        AppLogger.logDebug(TAG, log, "onWifiConnected()", true)
        wifiConnected = true
        wifiHandler.removeCallbacksAndMessages(null)
        outOfRangeCount = 0
        showWifiSuccess(true)
        Handler().postDelayed({
            val intent = Intent(this, AttachDeviceActivity::class.java)
            intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
            intent.putExtra("ssid", deviceViewModel.deviceName)
            intent.putExtra("serial", deviceViewModel.serial)
            intent.putExtra("instance", deviceViewModel.instanceId)
            intent.putExtra("model", deviceViewModel.deviceModel)
            intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
            intent.putExtra("ssid", deviceViewModel.ssid)
            startActivity(intent)
            finish()
        }, 1000L)
    }

    /**
     * Handles JSON messages with a type and a payload. instance_id and thingname or thing_name
     * store identifiers and then fall through to the completion check; nonce stores the challenge,
     * marks BLE as connected, cancels the BLE timer, asks the view model for a signature and
     * returns before that check. Text that is not JSON or lacks type leaves type null, so only the
     * completion check runs.
     */
    private fun parseDeviceData(data: String) {
        AppLogger.logDebug(TAG, log, "parseDeviceData() returned string: $data", true)
        var json: JSONObject? = null
        var type: String? = null
        try {
            json = JSONObject(data)
            type = json.getString("type")
            AppLogger.logDebug(TAG, log, "type = $type", true)
        } catch (e: JSONException) {
            AppLogger.logDebug(TAG, log, "Error parsing json: ${e.localizedMessage}", true)
        }

        when (type) {
            "instance_id" -> {
                try {
                    val instanceId = json?.getString("payload")
                    deviceViewModel.instanceId = instanceId
                    AppLogger.logDebug(TAG, log, "instanceId = $instanceId", true)
                } catch (e: JSONException) {
                    AppLogger.logDebug(TAG, log, "'instance_id' not found in string\nError: ${e.localizedMessage}", true)
                }
            }
            "thingname", "thing_name" -> {
                try {
                    val payload = json?.getString("payload")
                    if (payload != null) {
                        // the serial is the part of the thing name before the first '_'
                        val parts = payload.split("_")
                        if (parts.size > 1) {
                            deviceViewModel.serial = parts[0]
                        } else {
                            deviceViewModel.serial = payload
                        }
                    }
                    AppLogger.logDebug(TAG, log, "serial = ${deviceViewModel.serial}", true)
                } catch (e: JSONException) {
                    AppLogger.logDebug(TAG, log, "'thing_name' not found in string\nError: ${e.localizedMessage}", true)
                }
            }
            "nonce" -> {
                try {
                    bleConnected = true
                    bleHandler.removeCallbacksAndMessages(null)
                    // If payload is missing, getString throws, no signature is requested, and the
                    // code falls through to the completion check.
                    deviceViewModel.nonce = json?.getString("payload")
                    AppLogger.logDebug(TAG, log, "nonce = ${deviceViewModel.nonce}", true)
                    if (deviceViewModel.nonce != null) {
                        deviceViewModel.requestNonceSignature()
                    }
                    return
                } catch (e: JSONException) {
                    AppLogger.logDebug(TAG, log, "'nonce' not found in string\nError: ${e.localizedMessage}", true)
                }
            }
        }

        // The two identifier messages may arrive in either order and whichever comes second
        // triggers success. Example: instance_id stores instanceId and the check fails; thingname
        // then sets serial and the check passes.
        if (deviceViewModel.instanceId != null && deviceViewModel.serial != null) {
            connectAgainShowing = false
            Log.e("TAG", "Thing name got...")
            onWifiConnected()
        } else {
            AppLogger.logDebug(TAG, log, "instanceId or serial is null\tinstanceId: ${deviceViewModel.instanceId}\tserial: ${deviceViewModel.serial}", true)
        }
    }

    /**
     * A null response ends here with nothing else done. Both keyid and signature are needed before
     * sendNonceToDevice is scheduled after pendingDelayMs; if either is missing the BLE connection
     * is retried.
     */
    private fun parseNonceSignature(response: NonceResponse?) {
        AppLogger.logDebug(TAG, log, "parseNonceSignature() returned string: $response", true)
        if (response == null) {
            return
        }
        deviceViewModel.signature = response.signature
        deviceViewModel.keyId = response.keyid
        if (deviceViewModel.keyId != null && deviceViewModel.signature != null) {
            Handler().postDelayed({ sendNonceToDevice() }, pendingDelayMs)
        } else {
            AppLogger.logDebug(TAG, log, "keyid or signature is null\tkeyid: ${deviceViewModel.keyId}\tsignature: ${deviceViewModel.signature}", true)
            tryConnectAgain("CONNECT_IAQ_BLE", "keyid or signature is null from API")
        }
    }

    /**
     * Target of CONNECT_IAQ_EMPTY_PASSWORD: clears the status overlay and asks the device for a
     * new scan.
     */
    private fun resetScan() {
        hideConnectingStatus()
        scanWifi()
    }

    /**
     * Shows the list area with a progress bar and asks the device, not the phone, for its Wi-Fi
     * scan; the answer comes in onDeviceScanResult, which cancels the BLE timer started here.
     * Without a client only the views change.
     */
    private fun scanWifi() {
        setToolbarTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.wifiList.visibility = View.VISIBLE
        binding.progress.visibility = View.VISIBLE
        val client = bleClient
        if (client != null) {
            client.requestDeviceWifiScan()
            startBLETimer("BLE Timeout at scanWifi")
        }
    }

    /**
     * Sends the server's keyid and signature to the device as UTF-8 JSON built by Gson from a
     * BLESignature of type nonce_signature. Wi-Fi devices also get the environment's host, region
     * and isSecure flag through BlufiEnvParams. isDeviceReady is cleared so auth errors during
     * this step lead to a nonce resend; the answer comes in onPostCustomDataResult.
     */
    private fun sendNonceToDevice() {
        AppLogger.logDebug(TAG, log, "sendNonceToDevice() keyid: ${deviceViewModel.keyId}\tsignature: ${deviceViewModel.signature}", true)
        showConnectingStatus(getString(R.string.connecting_to_wifi) + " '" + deviceViewModel.bluetoothDevice?.name + "'")
        deviceViewModel.isDeviceReady = false
        val signature = BLESignature("nonce_signature", BLESignatureData(deviceViewModel.keyId, deviceViewModel.signature))
        val json = Gson().toJson(signature)
        AppLogger.logDebug(TAG, log, "json: $json", true)
        val bytes = json.toByteArray(Charsets.UTF_8)
        val isSecure = ProfileHelper.loadEnvironment().isSecure
        val securityParams = BlufiEnvParams()
        val environment = ProfileHelper.loadEnvironment()
        securityParams.setHost(environment.host)
        securityParams.setRegion(environment.region)
        val client = bleClient
        if (client != null) {
            Log.e("TAG", "Model" + deviceViewModel.deviceModel)
            if (deviceViewModel.isWifiDevice) {
                client.postCustomData(bytes, isSecure, securityParams)
            } else {
                client.postCustomData(bytes)
            }
            startBLETimer("BLE Timeout at sendNonceToDevice()")
        }
    }

    /**
     * Posts the profile id, the three tokens held by App, the UTC offset and the Wi-Fi-reset flag.
     * If any of those five values is null, nothing is sent and the thing-name error screen opens
     * instead. The answer comes in onPostUserInfoResult, guarded by the BLE timer armed here.
     */
    private fun sendUserInfoToDevice() {
        AppLogger.logDebug(TAG, log, "sendUserInfoToDevice() keyid: ${deviceViewModel.keyId}\tsignature: ${deviceViewModel.signature}", true)
        showConnectingStatus(getString(R.string.connecting_to_wifi) + " '" + deviceViewModel.bluetoothDevice?.name + "'")
        val app = applicationContext as App
        val userId = ProfileHelper.getProfileId(this)
        val accessToken = app.accessToken
        val refreshToken = app.refreshToken
        val idToken = app.idToken
        AppLogger.logDebug(TAG, log, "userId: $userId", true)
        val client = bleClient
        if (client != null) {
            Log.e("TAG", "Model" + deviceViewModel.deviceModel)
            if (deviceViewModel.isWifiDevice) {
                val timeZone = TimeZoneUtils.getUtcOffset()
                if (userId != null && accessToken != null && refreshToken != null && idToken != null && timeZone != null) {
                    client.postUserInfo(userId, accessToken, refreshToken, idToken, timeZone, deviceViewModel.isWifiResetFlow)
                } else {
                    showThingNameError()
                }
            }
            startBLETimer("BLE Timeout at sendUserInfoToDevice()")
        }
    }

    /**
     * Opens the generic error screen after errorDelayMs with the device, model, flow, serial and
     * revision extras plus errorCode as the description, then finishes this activity.
     */
    fun showAddDeviceConnectionErrorActivity(errorCode: String) {
        AppLogger.logDebug(TAG, log, "showAddDeviceConnectionErrorActivity()", true)
        Handler().postDelayed({
            val intent = AddDeviceShowErrorActivity.somethingWentWrongIntent(this)
            intent.putExtra("model", deviceViewModel.deviceModel)
            intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
            intent.putExtra("serial", deviceViewModel.deviceName)
            intent.putExtra("KEY_BLE_DEVICE", deviceViewModel.bluetoothDevice)
            intent.putExtra("ERROR_DESCRIPTION", errorCode)
            intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
            startActivity(intent)
            finish()
        }, errorDelayMs)
    }

    /**
     * Same as the connection error screen but built from the low-battery intent;
     * handleConnectionError uses it for DEVICE_FAULT_ERROR.
     */
    fun showAddDeviceLowBatteryErrorActivity(errorCode: String) {
        AppLogger.logDebug(TAG, log, "showAddDeviceLowBatteryErrorActivity()", true)
        Handler().postDelayed({
            val intent = AddDeviceShowErrorActivity.lowBatteryIntent(this)
            intent.putExtra("model", deviceViewModel.deviceModel)
            intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
            intent.putExtra("serial", deviceViewModel.deviceName)
            intent.putExtra("KEY_BLE_DEVICE", deviceViewModel.bluetoothDevice)
            intent.putExtra("ERROR_DESCRIPTION", errorCode)
            intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
            startActivity(intent)
            finish()
        }, errorDelayMs)
    }

    /**
     * Picks the error screen in order: when isConnectionAvailable() is false, the BLE error
     * screen; with no SSID chosen yet, the generic screen; with an instanceId but no serial and
     * skipThingNameCheck unset, the thing-name screen; otherwise the generic screen. Once the
     * activity is finishing or destroyed only a log line is written.
     */
    fun showDeviceConnectionError(message: String) {
        if (!isFinishing && !isDestroyed) {
            if (!isConnectionAvailable()) {
                showErrorActivityWithMessage(message)
            } else if (deviceViewModel.ssid == null) {
                showAddDeviceConnectionErrorActivity(message)
            } else if (!deviceViewModel.skipThingNameCheck && deviceViewModel.instanceId != null && deviceViewModel.serial == null) {
                showThingNameError()
            } else {
                showAddDeviceConnectionErrorActivity(message)
            }
            return
        }
        AppLogger.logDebug(TAG, log, "showDeviceConnectionErrorView() failed to show error page as activity is killed", true)
    }

    /**
     * isVisible and isGone are set together, so with visible false the image ends up GONE rather
     * than INVISIBLE.
     */
    fun showWifiSuccess(visible: Boolean) {
        runOnUiThread {
            hideConnectingStatus()
            binding.wifiSuccessImage.isVisible = visible
            binding.wifiSuccessImage.isGone = !visible
        }
    }

    /**
     * The description passed on is the error's name followed by its code in parentheses.
     */
    fun showInvalidUserErrorActivity(errorCode: ErrorCode) {
        AppLogger.logDebug(TAG, log, "showAddDeviceConnectionErrorActivity()", true)
        Handler().postDelayed({
            val intent = AddDeviceShowErrorActivity.invalidUserIntent(this)
            intent.putExtra("model", deviceViewModel.deviceModel)
            intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
            intent.putExtra("serial", deviceViewModel.deviceName)
            intent.putExtra("KEY_BLE_DEVICE", deviceViewModel.bluetoothDevice)
            intent.putExtra("ERROR_DESCRIPTION", "$errorCode(${errorCode.code})")
            intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
            startActivity(intent)
            finish()
        }, errorDelayMs)
    }

    /**
     * Starts at once, without errorDelayMs, with CLEAR_TOP and SINGLE_TOP, so an existing instance
     * of the error screen in the task is brought forward instead of stacking a new one.
     */
    fun showErrorActivityWithMessage(message: String) {
        val intent = AddDeviceShowErrorActivity.bleErrorIntent(this)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("serial", deviceViewModel.deviceName)
        intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
        intent.putExtra("model", deviceViewModel.deviceModel)
        intent.putExtra("ERROR_DESCRIPTION", message)
        intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
        startActivity(intent)
        finish()
    }

    private fun showNoWifiNetworkDetected(errorText: String) {
        AppLogger.logDebug(TAG, log, "showNoWifiNetworkDetectedActivity()", true)
        Handler().postDelayed({
            val intent = AddDeviceShowErrorActivity.noWifiIntent(this)
            intent.putExtra("model", deviceViewModel.deviceModel)
            intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
            intent.putExtra("serial", deviceViewModel.deviceName)
            intent.putExtra("ERROR_DESCRIPTION", errorText)
            intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
            startActivity(intent)
            finish()
        }, errorDelayMs)
    }

    /**
     * Also starts at once with CLEAR_TOP and SINGLE_TOP; the description is fixed text whatever
     * led here.
     */
    fun showThingNameError() {
        val intent = AddDeviceShowErrorActivity.somethingWentWrongIntent(this)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("KEY_BLE_DEVICE", deviceViewModel.bluetoothDevice)
        intent.putExtra("model", deviceViewModel.deviceModel)
        intent.putExtra("manualFlow", deviceViewModel.isManualFlow)
        intent.putExtra("ERROR_DESCRIPTION", "Thing name not received from the device!")
        intent.putExtra("serial", deviceViewModel.deviceName)
        intent.putExtra("waterleak_revA_or_revB", deviceViewModel.waterLeakRevision)
        startActivity(intent)
        finish()
    }

    /**
     * Adds a new WifiPasswordFragment into the wifi_password_fragment container. The container's
     * visibility is the guard: while it is visible, later calls return, so repeated errors do not
     * stack forms. commitAllowingStateLoss lets this run from callbacks after state has been
     * saved. A null securityMode is passed to the fragment as an empty string; isRetry and
     * errorCode are set when handleConnectionError reopens the form.
     */
    fun showWifiPasswordFragment(
            ssid: String,
            rawSsid: String,
            securityMode: String?,
            isRetry: Boolean = false,
            errorCode: ErrorCode = ErrorCode.AP_AUTH_ERROR
    ) {
        try {
            if (isFinishing || isDestroyed) {
                return
            }
            if (binding.wifiPasswordFragment.isVisible) {
                return
            }
            AppLogger.logDebug(TAG, log, "promptForPassphrase() ssid: $ssid\trawSSID: $rawSsid\tsecurityMode: $securityMode", true)
            binding.wifiPasswordFragment.visibility = View.VISIBLE
            val fragment = WifiPasswordFragment.newInstance(ssid, rawSsid, securityMode ?: "", isRetry, errorCode)
            wifiPasswordFragment = fragment
            if (fragment != null) {
                supportFragmentManager.beginTransaction().add(R.id.wifi_password_fragment, fragment).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            AppLogger.logError(TAG, log, "showWifiPasswordFragment() exception occurred", e, true)
        }
    }

    /**
     * Central retry gate, run on the UI thread. With wifiConnected set it only cancels the Wi-Fi
     * timer; with the retry budget used up it shows the error screen chosen by
     * showDeviceConnectionError; otherwise it counts the retry, sets connectAgainShowing so
     * overlapping failures only log, and publishes (true, requestCode, null) on _connectResult for
     * the retry dispatcher set up in onCreate.
     */
    private fun tryConnectAgain(requestCode: String, errorDescription: String) {
        runOnUiThread {
            AppLogger.logDebug(TAG, log, "tryConnectAgain() requestCode: $requestCode", true)
            if (isDestroyed) {
                return@runOnUiThread
            }
            if (!connectAgainShowing) {
                hideConnectingStatus()
                if (wifiConnected) {
                    AppLogger.logDebug(TAG, log, "wifi connected, don't show tryConnectAgain", true)
                    wifiHandler.removeCallbacksAndMessages(null)
                    return@runOnUiThread
                }
                if (connectAgainCount >= maxConnectAgain) {
                    showDeviceConnectionError(errorDescription)
                    return@runOnUiThread
                }
                AppLogger.logDebug(TAG, log, "increase connectBLEAgainCount", true)
                connectAgainCount++
                connectAgainShowing = true
                deviceViewModel._connectResult.onNext(Triple(true, requestCode, null))
            } else {
                AppLogger.logDebug(TAG, log, "Connect Again Fragment already showing, returning.", true)
            }
        }
    }

    /**
     * Re-arms the single BLE timeout: pending runnables on bleHandler are removed first, so only
     * the latest step's message can fire. After bleTimeoutMs, if no nonce was parsed the client is
     * closed and cleared; in both cases a CONNECT_IAQ_BLE retry is requested with message.
     * Callbacks that finish a step cancel it with removeCallbacksAndMessages.
     */
    fun startBLETimer(message: String) {
        AppLogger.logDebug(TAG, log, "startBLETimer()", true)
        bleHandler.removeCallbacksAndMessages(null)
        bleHandler.postDelayed({
            AppLogger.logDebug(TAG, log, "bleTimer ended..isBLEConnected:$bleConnected isDestroyed:$isDestroyed", true)
            if (!bleConnected && !isDestroyed) {
                AppLogger.logDebug(TAG, log, "bleTimer ended, show try again", true)
                val client = bleClient
                if (client != null) {
                    client.close()
                    bleClient = null
                }
            }
            if (!isDestroyed) {
                tryConnectAgain("CONNECT_IAQ_BLE", message)
            }
        }, bleTimeoutMs)
    }

    /**
     * Starts a fresh link: closes any previous client, builds a new BlufiClient for the chosen
     * device, clears the progress flags and both timers, then connects. isRetry keeps
     * connectAgainCount so retries stay within maxConnectAgain; a first connect resets it to 0.
     * The next event is onGattPrepared.
     */
    private fun connectToBLE(isRetry: Boolean = false) {
        AppLogger.logDebug(TAG, log, "connectToBLE(): device: ${deviceViewModel.bluetoothDevice?.name}", true)
        binding.progress.visibility = View.GONE
        showConnectingStatus(getString(R.string.connecting_to_wifi) + " '" + deviceViewModel.bluetoothDevice?.name + "'")
        hideWifiList()
        val oldClient = bleClient
        if (oldClient != null) {
            oldClient.close()
            bleClient = null
        }
        val client = BlufiClient(applicationContext, deviceViewModel.bluetoothDevice)
        bleClient = client
        bleConnected = false
        wifiConnected = false
        deviceViewModel.isBusy = false
        deviceViewModel.isDeviceReady = false
        bleHandler.removeCallbacksAndMessages(null)
        wifiHandler.removeCallbacksAndMessages(null)
        outOfRangeCount = 0
        if (!isRetry) {
            connectAgainCount = 0
        }
        // The MTU, GATT callback and listener must be set before connect() opens the connection, or
        // early callbacks would be missed.
        client.setPostPackageLengthLimit(128)
        client.setGattCallback(gattCallback)
        client.setBlufiCallback(blufiCallback)
        Log.e("TAG", "Connected to Device...")
        client.connect()
        startBLETimer("BLE Timeout at connect to Device")
    }

    /**
     * Arms the 120-second join timeout. onWifiConnected cancels it; if it fires first and Wi-Fi is
     * still unconfirmed, showDeviceConnectionError picks the error screen.
     */
    fun startWifiTimer() {
        AppLogger.logDebug(TAG, log, "startWifiTimer()", true)
        wifiHandler.removeCallbacksAndMessages(null)
        wifiHandler.postDelayed({
            if (!wifiConnected && !isDestroyed) {
                AppLogger.logDebug(TAG, log, "wifiTimer ended", true)
                if (wifiConnected) {
                    AppLogger.logDebug(TAG, log, "wifi connected, don't show device connection error", true)
                    wifiHandler.removeCallbacksAndMessages(null)
                    return@postDelayed
                }
                showDeviceConnectionError("Wi-Fi connection timed-out after 120 seconds.")
            }
        }, wifiTimeoutMs)
    }

    /**
     * Starts the Wi-Fi join once a network and password are known. The status text depends on
     * passwordPending. After the model's delay, if a client exists, wifiConnected is cleared,
     * checkInfo is called on the view model and the Wi-Fi timer is armed.
     */
    private fun connectToWifi() {
        AppLogger.logDebug(TAG, log, "connectToWifi()", true)
        if (!isFinishing && !isDestroyed) {
            if (bleClient == null) {
                bleClient = BlufiClient(applicationContext, deviceViewModel.bluetoothDevice)
                connectToWifi()
                return
            }
            // Example: WIFI_CO_IAQ_DETECTOR waits 0 ms; any other model, and a null model whose
            // code compares unequal, waits 2000 ms.
            val delay = if (deviceViewModel.deviceModel?.code == DeviceModel.WIFI_CO_IAQ_DETECTOR.code) 0L else wifiDelayMs
            binding.progress.visibility = View.GONE
            connectAgainShowing = false
            if (passwordPending) {
                passwordPending = false
                showConnectingStatus(String.format(getString(R.string.wifi_connect_text), deviceViewModel.ssid))
            } else {
                showConnectingStatus(getString(R.string.connecting_to_wifi) + " '" + deviceViewModel.ssid + "'")
            }
            Handler().postDelayed({
                if (bleClient != null) {
                    wifiConnected = false
                    wifiHandler.removeCallbacksAndMessages(null)
                    deviceViewModel.checkInfo()
                    startWifiTimer()
                }
            }, delay)
            return
        }
        AppLogger.logDebug(TAG, log, "connectToWifi(): activity is destroyed", true)
    }

    /**
     * Keeps the first result for each SSID, then sorts by SSID with compareValues, which places a
     * null SSID first. Example: B, A, B becomes A, B. checkSavedWifi still receives the full list.
     */
    private fun showWifiList(list: ArrayList<BlufiScanResult>) {
        if (list.isNotEmpty()) {
            binding.progress.visibility = View.GONE
            connectAgainShowing = false
        }
        val uniqueResults = list.distinctBy { it.ssid }
        val sortedResults = ArrayList(uniqueResults)
        sortedResults.sortWith { first, second -> compareValues(first.ssid, second.ssid) }
        AppLogger.logDebug(TAG, log, "wifi list:$list", true)
        deviceViewModel.scanResults = sortedResults
        wifiAdapter?.setDataSource(deviceViewModel.scanResults)
        checkSavedWifi(list)
    }

    /**
     * Listeners are cleared before requestCloseConnection() so callbacks from the teardown do not reach this activity.
     * bleClient itself stays set.
     */
    fun disconnectGatt() {
        AppLogger.logDebug(TAG, log, "disconnectGatt()", true)
        if (bleClient != null) {
            bleClient!!.setBlufiCallback(null)
            bleClient!!.setGattCallback(null)
            bleClient!!.requestCloseConnection()
        }
    }

    // offers the saved network when it is among the scan results
    fun checkSavedWifi(results: List<BlufiScanResult>) {
        // The saved-network dialog is offered only when both an SSID and a password are stored and
        // that SSID appears among the scan results.
        val savedSsid = AppPreferences.getString("SAVE_SSID", null, true)
        val savedPassword = AppPreferences.getString("SAVE_PSWD", null, true)
        if (savedSsid != null && savedPassword != null) {
            if (results.filter { it.ssid == savedSsid }.isNotEmpty()) {
                // Accepting the dialog sets passwordPending, so connectToWifi shows the
                // saved-network text, and pushes triples carrying the saved password on the
                // connection and Wi-Fi result subjects.
                showWifiSsidDialog(savedSsid, savedPassword) {
                    deviceViewModel.ssid = savedSsid
                    deviceViewModel.ssidBytes = deviceViewModel.ssid?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                    if (deviceViewModel.ssid != null) {
                        val ssidBytes = deviceViewModel.ssidBytes
                        if (ssidBytes != null) {
                            passwordPending = true
                            wifiViewModel.connectionSubject.onNext(Triple(ssidBytes.toString(), savedPassword, ""))
                            deviceStateViewModel._wifiResultSubject.onNext(Triple(ssidBytes.toString(), savedPassword, ""))
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after security negotiation succeeds. It reuses connect() to request the nonce and re-arms
     * the BLE timeout.
     */
    fun getDeviceNonce() {
        AppLogger.logDebug(TAG, log, "getDeviceNonce()", true)
        val client = bleClient
        if (client != null) {
            client.connect()
            startBLETimer("Time out at getDeviceNonce()")
        }
    }

    /**
     * Maps a Blufi error to a recovery step; the description passed on is the error name with its
     * code in parentheses.
     */
    fun handleConnectionError(error: ErrorCode) {
        AppLogger.logDebug(TAG, log, "handleConnectionError: $error", true)
        when (error) {
            // Auth errors resend the signed nonce when keyId and signature are already held, and
            // reconnect from scratch otherwise.
            ErrorCode.AUTH_ERROR, ErrorCode.AUTH_TIMEOUT -> {
                if (deviceViewModel.keyId != null && deviceViewModel.signature != null) {
                    tryConnectAgain("CONNECT_IAQ_NONCE", "$error(${error.code})")
                } else {
                    tryConnectAgain("CONNECT_IAQ_BLE", "$error(${error.code})")
                }
            }
            // Same choice as for auth errors, except that once the device is ready a held
            // signature means the error is ignored.
            ErrorCode.AUTH_DATA_PARSE_ERROR, ErrorCode.AUTH_DATA_INVALID, ErrorCode.UNKNOWN -> {
                if (deviceViewModel.keyId != null && deviceViewModel.signature != null) {
                    if (!deviceViewModel.isDeviceReady) {
                        tryConnectAgain("CONNECT_IAQ_NONCE", "$error(${error.code})")
                    }
                } else {
                    tryConnectAgain("CONNECT_IAQ_BLE", "$error(${error.code})")
                }
            }
            ErrorCode.SESS_TIMEOUT -> showAddDeviceConnectionErrorActivity("$error(${error.code})")
            // A join failure cancels both timers and hides the overlay before either leaving for
            // the error screen or reopening the password form.
            ErrorCode.WIFI_ERROR, ErrorCode.AP_AUTH_ERROR -> {
                wifiHandler.removeCallbacksAndMessages(null)
                bleHandler.removeCallbacksAndMessages(null)
                hideConnectingStatus()
                // For these two models a WIFI_ERROR goes straight to the error screen instead of
                // asking for the password again.
                if (error == ErrorCode.WIFI_ERROR && (deviceViewModel.deviceModel == DeviceModel.WIFI_IRIS_DETECTOR
                                || deviceViewModel.deviceModel == DeviceModel.WIFI_ATHENA_CO_IAQ)) {
                    showAddDeviceConnectionErrorActivity("$error(${error.code})")
                    return
                }
                val ssid = deviceViewModel.ssid
                if (ssid != null) {
                    val ssidBytes = deviceViewModel.ssidBytes
                    if (ssidBytes != null) {
                        // wifiErrorCount rises by one per failed join, and the password form is
                        // reopened as a retry carrying the error.
                        deviceViewModel.wifiErrorCount = deviceViewModel.wifiErrorCount + 1
                        showWifiPasswordFragment(ssid, ssid, null, true, error)
                    }
                }
            }
            ErrorCode.AP_NOT_FOUND_ERROR -> {
                Log.e(TAG, "AP_NOT_FOUND_ERROR Should Retry...")
                // apRetryCount < 2 allows two rescans: at counts 0 and 1 a rescan runs, at 2 the
                // error screen opens. A rescan also needs a model with retry support and the
                // Wi-Fi-reset flow.
                if (apRetryCount < 2 && DeviceModelResolver.isRetrySupported(deviceViewModel.deviceModel) && deviceViewModel.isWifiResetFlow) {
                    apRetryCount++
                    Log.e(TAG, "AP_NOT_FOUND_ERROR Retrying...$apRetryCount time")
                    scanWifi()
                } else {
                    showAddDeviceConnectionErrorActivity("$error(${error.code})")
                }
            }
            ErrorCode.CLOUD_CONNECT_ERROR -> showAddDeviceConnectionErrorActivity("$error(${error.code})")
            ErrorCode.CLOUD_REGISTER_ERROR -> {
                // Only before the device is ready does a registration error resend the nonce;
                // afterwards it is ignored.
                if (!deviceViewModel.isDeviceReady) {
                    tryConnectAgain("CONNECT_IAQ_NONCE", "$error(${error.code})")
                }
            }
            ErrorCode.INVALID_USER_ERROR -> {
                Log.e(TAG, "INVALID_USER_ERROR...")
                showInvalidUserErrorActivity(ErrorCode.INVALID_USER_ERROR)
            }
            // DEVICE_FAULT_ERROR leads to the low-battery screen; codes not listed above are
            // ignored.
            ErrorCode.DEVICE_FAULT_ERROR -> showAddDeviceLowBatteryErrorActivity("$error(${error.code})")
            else -> {
            }
        }
    }

    /**
     * The container is hidden, the fragment removed with commit(), and the reference cleared so
     * onBackPressed sees no open form.
     */
    private fun hideWifiPasswordFragment() {
        AppLogger.logDebug(TAG, log, "hideWifiPasswordFragment()", true)
        binding.wifiPasswordFragment.visibility = View.GONE
        val fragment = wifiPasswordFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        wifiPasswordFragment = null
    }

    /**
     * Called from onMtuChanged; success continues in onNegotiateSecurityResult, which asks for the
     * nonce.
     */
    private fun negotiateSecurity() {
        AppLogger.logDebug(TAG, log, "negotiateSecurity()", true)
        bleClient?.negotiateSecurity()
    }

    companion object {
        /**
         * Value the Blufi callbacks' status is compared with to detect success.
         */
        private const val STATUS_SUCCESS = 0
        private val TAG = "AD__ConnectToIAQ"
        /**
         * Exposes TAG to other classes.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Handles a dropped or failed GATT link. A drop is treated as a failure only when Wi-Fi is not
     * yet confirmed; a connected state or a GATT_SUCCESS status is only logged. isLinkDropped is set
     * first, so later MTU callbacks no longer start security negotiation.
     */
    @SuppressLint("CheckResult")
    fun onGattDisconnected(gatt: BluetoothGatt?, status: Int, newState: Int) {

        AppLogger.logDebug(TAG, log, "onGattDisconnected() status: $status\tstate: $newState", true)
        try {
            deviceViewModel.isLinkDropped = true
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                AppLogger.logDebug(TAG, log, "STATE_CONNECTED", true)
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLogger.logDebug(TAG, log, "status == BluetoothGatt.GATT_SUCCESS", true)

            } else if (!wifiConnected) {

                // With none of signature, keyId, instanceId or serial known, the link dropped
                // before the nonce round trip finished, so the whole connection is retried.
                if (deviceViewModel.signature == null && deviceViewModel.keyId == null &&
                    deviceViewModel.instanceId == null && deviceViewModel.serial == null
                ) {
                    AppLogger.logDebug(TAG, log, "Ble signed nonce not obtained", true)
                    gatt?.close()
                    tryConnectAgain("CONNECT_IAQ_BLE","Signed nonce Not Received From API")
                } else if ( deviceViewModel.instanceId == null || deviceViewModel.serial == null) {
                    wifiHandler.removeCallbacksAndMessages(null)

                    when(status){
                        // The status this branch reports as out of range: at or above
                        // maxOutOfRangeCount the gatt is closed and showDeviceConnectionError
                        // chooses the screen, below it the BLE error screen opens directly.
                        8 -> {
                            AppLogger.logDebug(TAG, log, "Device out of range count: $outOfRangeCount", true)
                            if(outOfRangeCount >= maxOutOfRangeCount){
                                AppLogger.logDebug(TAG, log, "Max count exceeded, show try again", true)
                                gatt?.close()
                                showDeviceConnectionError("Device out of range")
                            }
                            else {
                                showErrorActivityWithMessage("Device out of range or power down")
                            }

                        }
                        else -> {
                            AppLogger.logDebug(TAG, log, "Unknown error status: $status\tnewState: $newState", true)
                            gatt?.close()
                            // The Wi-Fi timer was cancelled above, so the error is shown here.
                            showDeviceConnectionError("Device disconnected, status: $status")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception while handling the drop is logged and not rethrown, so it does not
            // escape the GATT callback.
            AppLogger.logError(TAG, log, "onGattDisconnected() exception occurred", e, true)
        }

    }

}
