/*
 * Holds state for a Wi-Fi setup without Bluetooth: a flag, a device ID and model, and a result
 * subject. The subject is public, so other code both emits into it and reads it through
 * resultObservable.
 */
package app.wifi.setup

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import android.app.Application
import com.velnedex.model.DeviceModel
import org.slf4j.LoggerFactory
import androidx.lifecycle.AndroidViewModel

class NoBleWifiViewModel (private val application: Application) : AndroidViewModel(application) {
    private val logger by lazy {
        LoggerFactory.getLogger(NoBleWifiViewModel::class.java)
    }
    private val TAG = "NoBLEConnectWifiVM"
    var isNoBle: Boolean = false
    val resultSubject = PublishSubject.create<Triple<Boolean?, String?, Any?>?>()
    val resultObservable: Observable<Triple<Boolean?, String?, Any?>?>
        get() = resultSubject.share()
    var deviceId: String? = null
    var deviceModel: DeviceModel? = null
}
