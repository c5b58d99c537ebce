/*
 * Drives provisioning of a device over its own Wi-Fi access point: the phone joins the device
 * network, fetches the device's scan list over HTTPS, pushes home network credentials, then
 * returns to a normal network. Every result leaves through RxJava PublishSubjects, which callers
 * watch through the hidden observe methods. On Android Q and above, outcomes arrive as
 * ConnectionState values plus fetching and push flags. Below Q, raw HTTP code and body triples go
 * to the caller instead. OkHttp callbacks emit from background threads. remoteSetup must be set
 * before startProvisioning. deviceModel must be set before hostAddress is first read. httpClient
 * must exist before any request, and this class assigns it only on the pre-Q path.
 */
package app.wifi.setup

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import app.bridge.AppLogger
import app.bridge.currentWifiSsid
import connection.RemoteSetup
import app.state.ConnectionState
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.DeviceModel
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

public class WifiSetupViewModel(val app: Application) : AndroidViewModel(app) {
    private val logTag = TAG
    /**
     * lazy() accepts the supplier object directly because it implements () -> Logger, so the
     * logger is created on the first read of log.
     */
    private val logLazy: Lazy<Logger> = lazy(WifiSetupLoggerSupplier)

    /**
     * PublishSubject replays nothing, so a subscriber sees only the values emitted after it
     * subscribes.
     */
    val stateSubject = PublishSubject.create<ConnectionState>()

    val statusSubject = PublishSubject.create<String>()

    val boundSsidSubject = PublishSubject.create<String>()

    private val ssidReadySubject = PublishSubject.create<String>()

    /**
     * This is the pre-Q push outcome, holding the HTTP status code, the pushed SSID and the
     * passphrase.
     */
    private val pushResultSubject = PublishSubject.create<Triple<Int?, String?, String?>>()

    /**
     * This is the pre-Q push transport failure, holding the IOException, the pushed SSID and the
     * passphrase.
     */
    private val errorSubject = PublishSubject.create<Triple<Throwable, String?, String?>>()

    private val cancelSubject = PublishSubject.create<Boolean>()

    private val reconnectSubject = PublishSubject.create<Boolean>()

    /**
     * This is the pre-Q scan outcome, holding the HTTP code, the body and the caller's ssid. The
     * code is null when the request itself failed, and the body is null on that failure or on a
     * 404.
     */
    private val wifiScanSubject = PublishSubject.create<Triple<Int?, String?, String?>>()

    val wifiReadySubject = PublishSubject.create<Boolean>()

    val connectionSubject = PublishSubject.create<Triple<String, String?, String?>>()

    private val configResultSubject = PublishSubject.create<Triple<String?, String?, String?>>()

    /**
     * On Q and above this emits false after any failed fetch or push, and true after a successful
     * push.
     */
    private val wifiFetchingSubject = PublishSubject.create<Boolean>()

    private val ssidSubject = PublishSubject.create<String>()

    /**
     * This carries the body of a 200 scan response on Q and above.
     */
    private val scanJsonSubject = PublishSubject.create<String>()

    /**
     * The first element is true when the device answered with a non-200 code, and false when the
     * request never completed.
     */
    private val wifiPushSubject = PublishSubject.create<Triple<Boolean, String?, String?>>()

    val pushErrorSubject = PublishSubject.create<Triple<Boolean?, String?, Any?>>()

    val ssidPersistSubject = PublishSubject.create<String>()
    val reconnectRequestSubject = PublishSubject.create<Unit>()
    val connectSuccessSubject = PublishSubject.create<String>()
    val retryConnectionSubject = PublishSubject.create<Triple<Boolean, String?, Any?>>()

    private val wifiManagerLazy = lazy { app.getSystemService(Context.WIFI_SERVICE) as WifiManager }

    val wifiManager: WifiManager
        get() = wifiManagerLazy.value

    private val connectivityManagerLazy = lazy {
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val connectivityManager: ConnectivityManager
        get() = connectivityManagerLazy.value

    /**
     * onWifiConnected acts only on SSID_CONNECTING and RECONNECTING_ORIGINAL_SSID. This class
     * never changes the value itself, so callers must keep it current.
     */
    var connectionState = ConnectionState.SSID_CONNECTING
    var lastAttemptSsid = ""
        private set

    val maxRetries = 2

    var rawSsid: String = ""
        private set

    var targetSsid = ""
    /**
     * A value of -1 means no saved network. reconnectToSsid falls back to this id when it cannot
     * find or create a network for the requested SSID.
     */
    var savedNetworkId = -1
    /**
     * This is refreshed from the phone's current connection on every onWifiConnected call.
     */
    var currentNetworkId = -1
        private set

    // Smoke/CO devices serve their setup page on a different access point address; the
    // "device.host" setting, when given, points every device call at that host instead
    private val hostAddressLazy: Lazy<String> = lazy {
        // The value is computed once. Changing deviceModel after the first hostAddress read does
        // not move requests to another host.
        System.getProperty("device.host") ?: if (deviceModel?.modelId == DeviceModel.WIFI_SMOKE_CO.modelId || deviceModel?.modelId == DeviceModel.BLE_SMOKE_CO.modelId)
            "10.123.45.1"
        else
            "192.168.2.1"
    }

    val hostAddress: String
        get() = hostAddressLazy.value

    private val log: Logger
        get() = logLazy.value

    var deviceModel: DeviceModel? = null
    lateinit var deviceSsid: String
    lateinit var remoteSetup: RemoteSetup
    var passphraseRequired: Boolean = false
    var configPushed: Boolean = false
    var manualFlow: Boolean = false
    var timestamp: Long = 0L
        private set

    lateinit var httpClient: OkHttpClient

    var connectedSsid: String? = null
    var deviceId: String? = null
    var instanceId: String? = null
    var token: String? = null
    var savedSsid: String? = null
    var ssidHint: String? = null
    var pendingPassphrase: String? = null

    var provisionedSsid: String? = null
    var passphrase: String? = null
        private set
    var securityType: String? = null
        private set
    var retryCount: Int = 0

    companion object {
        private const val TAG = "AD__CTDVM"
    }


    /**
     * hide() wraps the subject, so subscribers cannot cast it back and emit into it.
     */
    public fun observeState() = stateSubject.hide()

    public fun observeStatus() = statusSubject.hide()

    public fun observeBoundSsid() = boundSsidSubject.hide()

    public fun observeSsidReady() = ssidReadySubject.hide()

    public fun observePushResults() = pushResultSubject.hide()

    public fun observeErrors() = errorSubject.hide()

    public fun observeCancel() = cancelSubject.hide()

    public fun observeReconnect() = reconnectSubject.hide()

    public fun observeWifiScan() = wifiScanSubject.hide()

    public fun observeWifiReady() = wifiReadySubject.hide()

    public fun observeConnection() = connectionSubject.hide()

    public fun observeWifiFetching() = wifiFetchingSubject.hide()

    public fun observeSsid() = ssidSubject.hide()

    public fun observeScanJson() = scanJsonSubject.hide()

    public fun observeWifiPush() = wifiPushSubject.hide()

    public fun observePushErrors() = pushErrorSubject.hide()

    public fun observeSsidPersist() = ssidPersistSubject.hide()
    public fun observeReconnectRequests() = reconnectRequestSubject.hide()

    /** The phone has joined the device's network [ssid]: carry on as after startProvisioning. */
    fun onSsidReceived(ssid: String) {
        // Emitting on ssidSubject is the same signal startProvisioning gives once the phone is on
        // the device network.
        deviceSsid = ssid
        ssidSubject.onNext(ssid)
    }

    /**
     * On Q and above, this returns at once if the phone is already on intentSSID. Otherwise it
     * asks remoteSetup to join the device as an open network and reports success through
     * ssidSubject or failure through SSID_CONNECT_FAILURE. Below Q, it builds the HTTP client for
     * deviceSsid and hands off through ssidReadySubject.
     */
    fun startProvisioning(intentSSID: String){
        AppLogger.logDebug(logTag,log, "startProvision "+intentSSID,
            true)
        deviceSsid = intentSSID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val ssid = currentWifiSsid(app)
            AppLogger.logDebug(logTag,log, "startProvision getCurrentSSID: $ssid",
                true)
            if (ssid == intentSSID)
                ssidSubject.onNext(intentSSID)
            else {
                stateSubject.onNext(ConnectionState.SSID_CONNECTING)
                remoteSetup.connectBySsid(intentSSID,
                    null,
                    RemoteSetup.Security.NONE,
                    null,
                    {
                        AppLogger.logDebug(logTag,log, "startProvision Connected...ssid:$it", true)
                        deviceSsid = it
                        ssidSubject.onNext(it)
                    },
                    {
                        AppLogger.logDebug(logTag,log, "startProvision failed", true)
                        stateSubject.onNext(ConnectionState.SSID_CONNECT_FAILURE)
                    })
            }
        } else {
            stateSubject.onNext(ConnectionState.SSID_CONNECTING)
            // This is the only place in this class that assigns httpClient.
            httpClient = ServiceGenerator.getClient(
                app, deviceSsid,false)
            ssidReadySubject.onNext(deviceSsid)
        }
    }

    /**
     * The ssid argument is not sent to the device. It only returns in the pre-Q triple so the
     * caller can match the result.
     */
    fun fetchDeviceScan(ssid: String) {
        // The Connection: close header asks the device to drop the connection after each reply.
        val request = Request.Builder()
            .url("https://" + this.hostAddress + "/device/json")
            .header("Connection", "close")
            .get()
            .build()

        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // connectionInfo.ssid logs the network the phone is on at failure time, which can
                // differ from the argument.
                AppLogger.logError(logTag,log, "ssid:${wifiManager.connectionInfo.ssid} getScanResults",e,true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    stateSubject.onNext(ConnectionState.DEVICE_WIFI_FETCHING_FAILURE)
                    wifiFetchingSubject.onNext(false)
                } else
                    wifiScanSubject.onNext(
                        Triple(
                            null,
                            null,
                            ssid
                        )
                    )
                return
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code

                AppLogger.logDebug(logTag,log, "ssid:${wifiManager.connectionInfo.ssid},getScanResults..success..code:$code",true)

                var body: String? = null

                // A 404 body is never read; the response is closed and body stays null. For
                // example, a pre-Q 404 emits Triple(404, null, ssid).
                if (code != 404)
                    body = response.body?.string()
                else
                    response.close()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Only a 200 with a body counts as success. A 200 without a body or a 500 both
                    // emit DEVICE_WIFI_FETCHING_FAILURE and false on wifiFetchingSubject.
                    if (code==200){
                        if (body == null) {
                            stateSubject.onNext(ConnectionState.DEVICE_WIFI_FETCHING_FAILURE)
                            wifiFetchingSubject.onNext(false)
                        }
                        else{
                            stateSubject.onNext(ConnectionState.DEVICE_WIFI_FETCHING_SUCCESS)
                            scanJsonSubject.onNext(body)
                        }
                    }
                    else{
                        stateSubject.onNext(ConnectionState.DEVICE_WIFI_FETCHING_FAILURE)
                        wifiFetchingSubject.onNext(false)
                    }
                } else {
                    wifiScanSubject.onNext(
                        Triple(
                            code,
                            body,
                            ssid
                        )
                    )
                }
            }
        })
    }

    /**
     * This handles a Wi-Fi connect event, and connectionState decides whether the event binds the
     * process, reports failure or is only logged.
     */
    public fun onWifiConnected() {

        currentNetworkId = wifiManager.connectionInfo.networkId

        val ssid = wifiManager.connectionInfo.ssid

        AppLogger.logDebug(logTag,log, "Connected to SSID:$ssid currentState:$connectionState",
            true)
        when (connectionState) {

            ConnectionState.SSID_CONNECTING -> {

                // The match uses contains because connectionInfo.ssid normally comes wrapped in
                // quotes. For example, "\"Dev1\"" contains Dev1.
                if (ssid.contains(deviceSsid)) {
                    statusSubject.onNext("Connected to $ssid")

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // This waits for a Wi-Fi network to become available and then binds the
                        // whole process to it. That sends later sockets, including OkHttp calls to
                        // the device, over that network. The callback unregisters itself after its
                        // first onAvailable, so each registration binds only once.
                        connectivityManager.registerNetworkCallback(
                            NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build(),
                            object : ConnectivityManager.NetworkCallback() {

                                override fun onAvailable(network: Network) {

                                    AppLogger.logDebug(logTag,log, "onAvailable: $network",
                                        true)

                                    connectivityManager.bindProcessToNetwork(network)

                                    boundSsidSubject.onNext(ssid)

                                    connectivityManager.unregisterNetworkCallback(this)
                                }
                            }
                        )
                    } else {
                        boundSsidSubject.onNext(ssid)
                    }
                } else if (ssid != "<unknown ssid>") {
                    stateSubject.onNext(ConnectionState.SSID_CONNECT_FAILURE)
                }
                // This return means the mismatch log below runs only for the other states.
                return
            }

            ConnectionState.RECONNECTING_ORIGINAL_SSID -> {

                // The joined SSID is reported without being compared to any expected name.
                boundSsidSubject.onNext(ssid)
            }

            else -> {}
        }

        if (!ssid.contains(deviceSsid)) {
            AppLogger.logDebug(logTag,log, "Connecting to device failed, should have been $deviceSsid was ${wifiManager.connectionInfo.ssid}",
                true)
        }
    }

    /** [context] is the screen that shows the "Wifi must be enabled" dialog. */
    public fun connectToSsid(ssid: String, context: Context) {
        // With Wi-Fi off, the method stops here. The dialog's OK button emits true on
        // cancelSubject, and an outside touch does not dismiss the dialog.
        if (!wifiManager.isWifiEnabled) {
            AlertDialog
                .Builder(context)
                .setTitle("Error")
                .setMessage("Wifi must be enabled")
                .setPositiveButton(android.R.string.ok) { _, _ -> cancelSubject.onNext(true) }
                .show().setCanceledOnTouchOutside(false)

            return
        }

        // WifiConfiguration stores the SSID in quotes. Any old entry for the device is removed, so
        // the open-network entry added next replaces it.
        for (existingNetwork in wifiManager.configuredNetworks) {
            if (existingNetwork.SSID == "\"" + deviceSsid + "\"")
                wifiManager.removeNetwork(existingNetwork.networkId)
        }

        wifiManager.addNetwork(WifiConfiguration().apply {
            SSID = "\"" + deviceSsid + "\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        })

        // The switch happens only if a configured network matches the ssid argument. With no
        // match, the method returns with nothing switched.
        for (existingNetwork in wifiManager.configuredNetworks) {
            if (existingNetwork.SSID == "\"" + ssid + "\"") {

                // Enabling with disableOthers set to true makes the target the only enabled
                // network before reconnect.
                wifiManager.disableNetwork(wifiManager.connectionInfo.networkId)
                wifiManager.disconnect()
                wifiManager.enableNetwork(existingNetwork.networkId, true)
                wifiManager.reconnect()

                AppLogger.logDebug(logTag,log, "Connecting to $deviceSsid",
                    true)
                break
            }
        }
    }


    /**
     * The default of -1 marks the setting as absent. A stored 1 gives true, and any other stored
     * value, such as 0, gives false.
     */
    fun isPoorNetworkAvoidanceEnabled(ctx: Context): Boolean {
        val result = Settings.Global.getInt(
            ctx.contentResolver,
            "wifi_watchdog_poor_network_test_enabled",-1
        )

        if (result != -1)
            return (result == 1)

        // Setting not present: fall back to the platform default via reflection
        try {
            val wifiStateMachineClazz =
                Class.forName("android.net.wifi.WifiWatchdogStateMachine")
            val field =
                wifiStateMachineClazz.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED")
            // The field is static, so getBoolean takes null as its receiver. Any reflection
            // failure that is caught returns false.
            if (!field.isAccessible)
                field.isAccessible = true
            return field.getBoolean(null)
        } catch (e: IllegalAccessException) {
            return false
        } catch (e: NoSuchFieldException) {
            return false
        } catch (e: ClassNotFoundException) {
            return false
        } catch (e: IllegalArgumentException) {
            return false
        }
    }

    /**
     * The SSID, passphrase and security values are stored first, then posted as JSON to the same
     * endpoint the scan reads.
     */
    fun pushWifiConfig(rawSsid: String, passPhrase: String?, security: String?){
        stateSubject.onNext(ConnectionState.DEVICE_WIFI_PUSHING)
        this.rawSsid = rawSsid
        passphrase = passPhrase
        securityType = security
        val jsonObject = JSONObject()
        try {
            jsonObject.put("primary_ssid", rawSsid)
            // Smoke/CO devices always get a passphrase entry, empty for open networks
            if (passPhrase == null && (deviceModel?.modelId == DeviceModel.WIFI_SMOKE_CO.modelId || deviceModel?.modelId == DeviceModel.BLE_SMOKE_CO.modelId)) {
                // The net effect is that primary_passphrase is sent whenever a passphrase exists,
                // and as "" for Smoke/CO models when it is null. For example, an open network on
                // another model sends only primary_ssid.
                jsonObject.put(
                    "primary_passphrase",
                    if (passPhrase == null) "" else passPhrase
                )
            } else if (passPhrase != null) {
                jsonObject.put(
                    "primary_passphrase",
                    if (passPhrase == null) "" else passPhrase
                )
            }


        } catch (e: JSONException) {
            // Returning here leaves DEVICE_WIFI_PUSHING as the last state emitted, with no result
            // on any subject.
            Log.e("HB", e.toString())
            return
        }

        // RequestBody.create with a media type and string encodes the JSON text as UTF-8, as the
        // header declares.
        val request = Request.Builder().url("https://" + this.hostAddress + "/device/json")
            .header("Connection", "close")
            .post(
                RequestBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    jsonObject.toString()
                )
            )
            .build()

        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.logError(logTag,log, "putWifiConfig: ssid:$rawSsid",e,true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    stateSubject.onNext(ConnectionState.DEVICE_WIFI_PUSH_FAILURE)
                    wifiPushSubject.onNext(Triple(false, rawSsid, passPhrase))
                    wifiFetchingSubject.onNext(false)
                } else
                    errorSubject.onNext(Triple(e, rawSsid, passPhrase))

            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here only to log it.
                Log.d(logTag, "onResponse: "+ response.body?.string())
                val code = response.code
                AppLogger.logDebug(logTag,log, "viewModel.putWifiConfig: ssid:${wifiManager.connectionInfo.ssid} success..code:$code",true)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    // Only a 200 saves the SSID and passphrase through remoteSetup. Any other code
                    // emits DEVICE_WIFI_PUSH_FAILURE, Triple(true, ssid, passphrase) on
                    // wifiPushSubject and false on wifiFetchingSubject.
                    if (code==200){
                        remoteSetup.saveSsid(rawSsid)
                        remoteSetup.savePassphrase(passPhrase)
                        stateSubject.onNext(ConnectionState.DEVICE_WIFI_PUSH_SUCCESS)
                        wifiFetchingSubject.onNext(true)
                    }else{
                        stateSubject.onNext(ConnectionState.DEVICE_WIFI_PUSH_FAILURE)
                        wifiPushSubject.onNext(Triple(true, rawSsid, passPhrase))
                        wifiFetchingSubject.onNext(false)
                    }
                }
                else
                    pushResultSubject.onNext(Triple(code, rawSsid, passPhrase))
            }
        })
    }

    /**
     * This unbinds the process first, so sockets are no longer pinned to the device network. It
     * then removes the network currently connected, enables networkId when it is not -1, and
     * reconnects. With -1 it only reconnects to whatever the system picks.
     */
    fun reconnectNetwork(networkId: Int){
        AppLogger.logDebug(logTag,log, "reconnect....currentNetworkID:$currentNetworkId.......toNetworkID:$networkId",
            true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppLogger.logDebug(logTag,log, "Unbinding process from network",
                true)
            connectivityManager.bindProcessToNetwork(null)
        }

        wifiManager.disconnect()
        wifiManager.removeNetwork(wifiManager.connectionInfo.networkId)
        if (networkId != -1)
            wifiManager.enableNetwork(networkId, true)
        wifiManager.reconnect()
    }

    /**
     * This looks up an existing configuration for ssid. Only security "open" adds or updates one,
     * so any other security type depends on a configuration that already exists.
     */
    fun reconnectToSsid(ssid: String, passphrase: String?, security: String?) {

        AppLogger.logDebug(logTag,log, "reconnect....currentNetworkID:$currentNetworkId.......ssid:$ssid",
            true)

        var networkId: Int = -1


        for (network in wifiManager.configuredNetworks) {
            if (network?.SSID == "\"$ssid\"") {
                networkId = network.networkId
                break
            }
        }

        val wifiConfig = WifiConfiguration().apply {
            SSID = "\"$ssid\""
        }

        if (security == "open") {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            // addNetwork and updateNetwork both return -1 on failure. That sends control to the
            // fallback branches below.
            if (networkId == -1)
                networkId = wifiManager.addNetwork(wifiConfig)
            else {
                wifiConfig.networkId = networkId
                networkId = wifiManager.updateNetwork(wifiConfig)
            }
        }

        // With a usable id, every device SSID entry is removed and the current network disabled.
        // The process is then unbound before switching to the target.
        if (networkId != -1) {
            for (network in wifiManager.configuredNetworks) {
                if (network?.SSID == "\"$deviceSsid\"") {
                    wifiManager.removeNetwork(network.networkId)
                }
            }

            wifiManager.disableNetwork(wifiManager.connectionInfo.networkId)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppLogger.logDebug(logTag,log, "Unbinding process from network",
                    true)
                connectivityManager.bindProcessToNetwork(null)
            }

            wifiManager.disconnect()
            wifiManager.enableNetwork(networkId, true)
            wifiManager.reconnect()
        } else if (savedNetworkId == -1 && configPushed) {
            reconnectNetwork(-1)
            reconnectSubject.onNext(true)
        } else if (targetSsid.contains(deviceSsid) && configPushed) {
            reconnectNetwork(-1)
            reconnectSubject.onNext(true)
        } else
            reconnectNetwork(savedNetworkId)
    }
}
