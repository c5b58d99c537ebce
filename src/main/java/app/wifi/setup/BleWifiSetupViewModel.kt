/*
 * Holds the state of a Bluetooth Wi-Fi setup session and turns it into Blufi configure params and
 * a signed-nonce request. Screens set the public fields, then call checkInfo or getStationParams
 * to build params, and requestNonceSignature to fetch a signature from the backend service.
 * Results leave through PublishSubjects exposed as shared observables, so a subscriber only sees
 * values emitted after it subscribes. The network call runs on the IO scheduler and reports on the
 * main thread, to the nonce subject on success or to the error subject on failure.
 */
package app.wifi.setup

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import app.bridge.AppLogger
import com.velnedex.App
import com.velnedex.api.NonceRequest
import com.velnedex.api.NonceResponse
import com.velnedex.model.DeviceModel
import com.velnedex.model.RetryWithDelayFlowable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.slf4j.LoggerFactory
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiScanResult
import androidx.lifecycle.AndroidViewModel
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
class BleWifiSetupViewModel(private val application: Application) : AndroidViewModel(application) {
    private val log by lazy {
        LoggerFactory.getLogger(BleWifiSetupViewModel::class.java)
    }
    private val TAG = "AD__CTIAQCVM"

    /**
     * Public, so code outside can emit results straight into it; wifiResultObservable is only the
     * read side of the same subject.
     */
    val _wifiResultSubject = PublishSubject.create<Triple<String, String, String>>()
    private val _nonceSubject = PublishSubject.create<NonceResponse>()
    private val _errorSubject = PublishSubject.create<Throwable>()
    private val _paramsSubject = PublishSubject.create<BlufiConfigureParams>()
    private val _ssidSubject = PublishSubject.create<String>()
    val _connectResult = PublishSubject.create<Triple<Boolean, String?, Any?>>()

    val ssidObservable: Observable<String>
        get() = _ssidSubject.share()
    val wifiResultObservable: Observable<Triple<String, String, String>>
        get() = _wifiResultSubject.share()
    val paramsObservable: Observable<BlufiConfigureParams>
        get() = _paramsSubject.share()
    val connectResultObservable: Observable<Triple<Boolean, String?, Any?>>
        get() = _connectResult.share()

    val errorObservable: Observable<Throwable>
        get() = _errorSubject.share()
    val nonceObservable: Observable<NonceResponse>
        get() = _nonceSubject.share()

    // the user's API token; the Wi-Fi settings go to the device only with it
    var authToken: String? = App.getTokenManager(application).getToken()
    var wifiPassword: String? = null
    var scanResults: ArrayList<BlufiScanResult> = arrayListOf()
    var isBusy = false
    var isDeviceReady = false
    var isLinkDropped = false
    /**
     * Together with retryDelayMs, passed unchanged to RetryWithDelayFlowable when the nonce
     * request is retried.
     */
    private var maxRetries = 3
    private var retryDelayMs: Long = 1000L
    var wifiErrorCount: Int = 0
    var isWifiResetFlow = false
    var bluetoothDevice: BluetoothDevice? = null
    var ssid: String? = null
    var password: String? = null
    var ssidBytes: ByteArray? = null
    var serial: String? = null
    var params: BlufiConfigureParams? = null
    var instanceId: String? = null
    var deviceName: String? = null
    var nonce: String? = null
    var firmwareVersion: String? = null
    var nonceSeed: String? = null
    var deviceModel: DeviceModel? = null
    var isConnecting = false
    var isManualFlow = false
    var waterLeakRevision: String? = null
    var signature: String? = null
    var keyId: String? = null
    var skipThingNameCheck = false

    /*
     * get the station (STA) params
     */
    fun getStationParams(): BlufiConfigureParams {
        AppLogger.logDebug(TAG, log, "getParamsSTA()", true);
        val stationParams = BlufiConfigureParams()
        // Type 1, the same value checkInfo sets.
        stationParams.setType(1)
        stationParams.setSsidBytes(ssidBytes)
        // deviceName, not ssid, fills the SSID text field; the network name reaches these params
        // only through ssidBytes.
        stationParams.setSsid(deviceName)
        // The password is only set when one is held; otherwise the params keep whatever default
        // BlufiConfigureParams gives.
        password?.let { stationParams.setPassword(it) }
        return stationParams;
    }

    /*
    * print the station params
    */
    fun logParams(stationParams: BlufiConfigureParams) {
        // Copies into a fresh object so the caller's params keep their real password and SSID;
        // only the copy is masked before it is logged.
        val params = BlufiConfigureParams()
        params.setType(stationParams.getType());
        params.setPassword("XXXXXXXXX(Hidden)");
        params.setSsidBytes(stationParams.getSsidBytes())
        params.setSsid("XXXXXXXXX(Hidden)");
        params.setCountry(stationParams.getCountry());
        params.setRegion(stationParams.getRegion());
        params.setChannel(stationParams.getChannel());
        params.setSecurity(stationParams.getSecurity());
        AppLogger.logDebug(TAG, log, "params: ${params.toString()}", true);
    }

    val isWifiDevice: Boolean
        get() = deviceModel == DeviceModel.WIFI_IRIS_DETECTOR || deviceModel == DeviceModel.WIFI_ATHENA_CO_IAQ

    fun checkInfo() {
        AppLogger.logDebug(TAG, log, "checkInfoSTA()", true);
        // A null ssid only emits a notice on the SSID subject; the params are still built and
        // emitted below.
        if (ssid == null) {
            AppLogger.logDebug(TAG, log, "SSID is null", true);
            _ssidSubject.onNext("SSID is null")
        }
        val setupParams = BlufiConfigureParams()
        setupParams.setType(1)
        // Falls back from ssidBytes to the bytes of ssid, then to an empty array, so the params
        // never get null bytes; e.g. ssidBytes null and ssid "home" gives the four bytes of
        // "home".
        setupParams.setSsidBytes(ssidBytes ?: ssid?.toByteArray() ?: byteArrayOf())
        // The serial number, not the network SSID, goes into the params' SSID field, as in
        // getStationParams.
        setupParams.setSsid(deviceName)
        setupParams.setSaved(true)
        // Reaches subscribers of paramsObservable; nothing in this method sends the params to the
        // device.
        _paramsSubject.onNext(setupParams)
    }

    /*
* request nonce signature
*/
    fun requestNonceSignature() {
        AppLogger.logDebug(TAG, log, "getNonceSignature()", true);
        // Resolved for every model, but used only when the branch below does not take the Iris
        // path.
        val modelName =
            DeviceModel.WATER_LEAK_DETECTOR.resolveModel(deviceModel?.modelCode);
        val app = application as App
        // Only the Iris Wi-Fi detector takes its model from the app's stored model name, falling
        // back to its own model code when that name is null or empty; every other model uses the
        // name resolved above.
        val model: String? = if (deviceModel?.modelCode == DeviceModel.WIFI_IRIS_DETECTOR.modelCode) {
            val value = app.modelName
            if (value.isNullOrEmpty()) {
                deviceModel?.modelCode;
            } else {
                value;
            }
        } else {
            modelName;
        }

        // Only an empty model emits an error; a null model passes, and in both cases the request
        // is still built and sent.
        if (model != null && model.isEmpty()) {
            _errorSubject.onNext(Throwable())
        }

        val nonceRequest = NonceRequest(
            model,
            nonce
        );
        AppLogger.logDebug(TAG, log, "NonceRequest: ${nonceRequest}", true);
        // retryWhen hands failures to RetryWithDelayFlowable with retryDelayMs and maxRetries,
        // which are 1000 and 3 unless changed.
        App.getVelnedexService(application).getNonceSignature(
            nonceRequest
        ).retryWhen(
            RetryWithDelayFlowable(
                retryDelayMs, maxRetries
            )
        )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    AppLogger.logDebug(TAG, log, "sendNonce success", true);
                    // Delivered on the main thread because of observeOn above, as is the error at
                    // the other callback.
                    _nonceSubject.onNext(response)
                }, { error ->
                    AppLogger.logError(TAG, log, "sendNonce error:", error, true);
                    _errorSubject.onNext(error)
                }
            )
    }
}
