/*
 * Holds the state of a device-setup flow and exposes two event streams, one of setup results and
 * one of booleans, as read-only observables. It also reduces a Wi-Fi scan to the access points
 * whose SSID matches the currently selected device model. The scan is filtered by model, then
 * reduced to one entry per SSID, then mapped to SimpleScanResult. Because every match test
 * compares against `deviceModel`, that field must be set before `filterWifiScanResults` is called.
 */
package app.wifi.setup

import android.app.Application
import android.net.wifi.ScanResult
import androidx.lifecycle.AndroidViewModel
import app.model.AndroidVersionRange
import com.velnedex.model.DeviceModel
import com.velnedex.model.SimpleScanResult
import handlers.SetupListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.slf4j.LoggerFactory

class AddDeviceViewModel(app: Application) : AndroidViewModel(app) {
    private val application = app
    private val logTag = "AD__AddDeviceVM"
    private val logger by lazy { LoggerFactory.getLogger(AddDeviceViewModel::class.java) }
    /**
     * A PublishSubject delivers only values emitted after a subscriber joins, so a listener must
     * subscribe before results are pushed.
     */
    val resultSubject = PublishSubject.create<Triple<Boolean, String?, Any?>>()
    val stateSubject = PublishSubject.create<Boolean>()
    var startTime = System.currentTimeMillis()
    var timeout: Long? = 0

    var ssid: String? = null
    var connected = false
    var macAddress: String? = null
    var wifiPassword: String? = null
    var deviceName: String? = null
    var loading = false
    var serialNumber: String? = null
    var token: String? = null
    var locationId: String? = null
    var deviceModel: DeviceModel? = null
    var listener: SetupListener? = null
    var manualFlow = false
    var instance: String? = null
    var initial = false
    var androidVersion: AndroidVersionRange? = null
    var deviceId: Long? = null
    var pairing: String? = null

    fun getStateFlow(): Observable<Boolean> {
        // `hide()` wraps the subject so callers can subscribe but cannot cast it back and emit
        // values.
        return stateSubject.hide();
    }

    fun getResultFlow(): Observable<Triple<Boolean, String?, Any?>> {
        return resultSubject.hide();
    }

    fun filterWifiScanResults(wifiResult: List<ScanResult>): List<SimpleScanResult> {
        val foundAps = ArrayList<ScanResult>()
        var sr: ScanResult
        for (element in wifiResult) {
            sr = element
            // This is the only test that also requires a non-empty SSID.
            val matchesWifiSmoke = sr.SSID.isNotEmpty() && deviceModel?.modelId == DeviceModel.WIFI_SMOKE_CO.modelId && DeviceModel.WIFI_SMOKE_CO.matchesSsid(
                sr.SSID
            )
            val matchesBleSmoke =
                deviceModel?.modelId == DeviceModel.BLE_SMOKE_CO.modelId && DeviceModel.BLE_SMOKE_CO.matchesSsid(
                    sr.SSID
                )
            val matchesWifiCo =
                deviceModel?.modelId == DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.modelId && DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.matchesSsid(
                    sr.SSID
                )

            val matchesWifiIaqCo =
                deviceModel?.modelId == DeviceModel.WIFI_CO_IAQ_DETECTOR.modelId && DeviceModel.WIFI_CO_IAQ_DETECTOR.matchesSsid(
                    sr.SSID
                )

            val matchesWaterLeakDetector =
                deviceModel?.modelId == DeviceModel.WATER_LEAK_DETECTOR.modelId && DeviceModel.WATER_LEAK_DETECTOR.matchesSsid(
                    sr.SSID
                )

            // If `deviceModel` is null, every flag is false and the method returns an empty list.
            if (matchesWifiSmoke
                || matchesBleSmoke
                || matchesWifiCo
                || matchesWifiIaqCo
                || matchesWaterLeakDetector
            ) {
                foundAps.add(sr)
            }
        }

        // filter duplicate SSID results
        val founds = HashSet<String>()
        val distinctSsidsResults = ArrayList<ScanResult>()
        foundAps.forEach {
            // `HashSet.add` returns false for an SSID already seen, so the first result in scan
            // order is kept; for example, the SSIDs "A", "B", "A" yield "A", "B".
            if (founds.add(it.SSID)) {
                distinctSsidsResults.add(it)
            }
        }
        // return simple wifi details
        return distinctSsidsResults.map { it ->
            SimpleScanResult(
                it.SSID,
                it.SSID,
                it.capabilities
            )
        }
    }
}
