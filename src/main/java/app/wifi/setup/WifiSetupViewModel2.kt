package app.wifi.setup

import ak.Observable
import al.b_2
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import app.bridge.AppLogger
import com.velnedex.App
import com.velnedex.api.NonceRequest
import com.velnedex.api.NonceResponse
import com.velnedex.model.DeviceModel
import com.velnedex.model.RetryWithDelayFlowable
import dk.AndroidSchedulers
import org.slf4j.LoggerFactory
import provisioning.SetupParams
import scanning.ScanResult
import androidx.lifecycle.AndroidViewModel
import zk.Schedulers

@SuppressLint("CheckResult")
class WifiSetupViewModel2(private val application: Application) : AndroidViewModel(application) {
    private val log by lazy {
        LoggerFactory.getLogger(WifiSetupViewModel2::class.java)
    }
    private val TAG = "AD__CTIAQCVM"

    /**
     * Each result stream is exposed through share(), so subscribers share one upstream
     * subscription.
     */
    val _wifiResultSubject = b_2.create<Triple<String, String, String>>()
    private val _nonceSubject = b_2.create<NonceResponse>()
    private val _errorSubject = b_2.create<Throwable>()
    private val _paramsSubject = b_2.create<SetupParams>()
    private val _ssidSubject = b_2.create<String>()
    val _connectResult = b_2.create<Triple<Boolean, String, Any?>>()

    val ssidObservable: Observable<String>
        get() = _ssidSubject.share()
    val wifiResultObservable: Observable<Triple<String, String, String>>
        get() = _wifiResultSubject.share()
    val paramsObservable: Observable<SetupParams>
        get() = _paramsSubject.share()
    val connectResultObservable: Observable<Triple<Boolean, String, Any?>>
        get() = _connectResult.share()

    val errorObservable: Observable<Throwable>
        get() = _errorSubject.share()
    val nonceObservable: Observable<NonceResponse>
        get() = _nonceSubject.share()

    var authToken: String? = null
    var wifiPassword: String? = null
    var scanResults: ArrayList<ScanResult> = arrayListOf()
    var isBusy = false
    var isDeviceReady = false
    var isWifiEnabled = false
    private var maxRetries = 3
    private var retryDelayMs: Long = 1000L
    var statusCode: Int = 0
    var isCancelled = false
    var bluetoothDevice: BluetoothDevice? = null
    var ssid: String? = null
    private var password: String? = null
    var ssidBytes: ByteArray? = null
    var serialNumber: String? = null
    var params: SetupParams? = null
    var deviceId: String? = null
    var deviceName: String? = null
    var deviceMac: String? = null
    var firmwareVersion: String? = null
    var nonceSeed: String? = null
    var deviceModel: DeviceModel? = null
    var isConnecting = false

    /*
     * get the nonce params
     */
    fun getNonceParams(): SetupParams {
        AppLogger.getInstance().logDebug(TAG, log, "getParamsSTA()", true);
        val nonceParams = SetupParams()
        nonceParams.setType(1)
        nonceParams.setSsidBytes(ssidBytes)
        nonceParams.setSsid(serialNumber)
        // The password is only set when one is held; otherwise the params keep whatever default
        // SetupParams gives.
        password?.let { nonceParams.setPassword(it) }
        return nonceParams;
    }

    /*
    * print the nonce params
    */
    fun logParams(nonceParams: SetupParams) {
        // A separate copy is logged so the password and SSID are masked in the log while the
        // caller's params stay unchanged.
        val params = SetupParams()
        params.setType(nonceParams.getType());
        params.setPassword("XXXXXXXXX(Hidden)");
        params.setSsidBytes(nonceParams.getSsidBytes())
        params.setSsid("XXXXXXXXX(Hidden)");
        params.setCountry(nonceParams.getCountry());
        params.setRegion(nonceParams.getRegion());
        params.setChannel(nonceParams.getChannel());
        params.setSecurity(nonceParams.getSecurity());
        AppLogger.getInstance().logDebug(TAG, log, "params: ${params.toString()}", true);
    }

    /**
     * Only these two models count as Wi-Fi devices; a null model is not one.
     */
    fun isWifiDevice(): Boolean {
        return deviceModel == DeviceModel.WIFI_IRIS_DETECTOR || deviceModel == DeviceModel.WIFI_ATHENA_CO_IAQ;
    }

    fun checkInfo() {
        AppLogger.getInstance().logDebug(TAG, log, "checkInfoSTA()", true);
        if (ssid == null) {
            AppLogger.getInstance().logDebug(TAG, log, "SSID is null", true);
            // A null SSID is flagged on the SSID stream, but the params are still built and
            // published below.
            _ssidSubject.e("SSID is null")
        }
        val setupParams = SetupParams()
        setupParams.setType(1)
        // Raw SSID bytes win over the SSID string; with neither set, an empty byte array is sent.
        setupParams.setSsidBytes(ssidBytes ?: ssid?.toByteArray() ?: byteArrayOf())
        // The serial number, not the network SSID, goes into the params' SSID field, as in
        // getNonceParams.
        setupParams.setSsid(serialNumber)
        setupParams.setSaved(true)
        _paramsSubject.e(setupParams)
    }

    /*
* request nonce signature
*/
    fun requestNonceSignature() {
        AppLogger.getInstance().logDebug(TAG, log, "getNonceSignature()", true);
        val modelName =
            DeviceModel.WATER_LEAK_DETECTOR.resolveModel(deviceModel?.modelCode());
        val app = application as App
        // Only the Iris Wi-Fi detector takes its model from the app's stored device name, falling
        // back to its own model code when that name is null or empty; every other model uses the
        // name resolved above.
        val model: String? = if (deviceModel?.modelCode() == DeviceModel.WIFI_IRIS_DETECTOR.modelCode()) {
            val value = app.getDeviceName()
            if (value.isNullOrEmpty()) {
                deviceModel?.modelCode();
            } else {
                value;
            }
        } else {
            modelName;
        }

        // An empty model name is reported on the error stream, but the nonce request is still sent
        // below; a null model is not reported at all.
        if (model != null && model.isEmpty()) {
            _errorSubject.e(Throwable())
        }

        val nonceRequest = NonceRequest(
            model,
            deviceMac
        );
        AppLogger.getInstance().logDebug(TAG, log, "NonceRequest: ${nonceRequest}", true);
        // Failed nonce calls are retried through RetryWithDelayFlowable with retryDelayMs (1000
        // ms) and maxRetries (3); only the error left after that reaches the error stream.
        App.getVelnedexService(application).getNonceSignature(
            nonceRequest
        ).retryWhen(
            RetryWithDelayFlowable(
                retryDelayMs, maxRetries
            )
        )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    AppLogger.getInstance()
                        .logDebug(TAG, log, "sendNonce success", true);
                    _nonceSubject.e(response)
                }, { error ->
                    AppLogger.getInstance()
                        .logError(TAG, log, "sendNonce error:", error, true);
                    _errorSubject.e(error)
                }
            )
    }
}
