package app.wifi.setup

import android.app.Application
import android.bluetooth.le.ScanResult
import androidx.lifecycle.AndroidViewModel
import com.velnedex.model.BLEScanResult
import com.velnedex.model.DeviceModel
import ni.c_2
import ni.d_2
import ni.v_2
import org.slf4j.LoggerFactory

class BleScanViewModel(application: Application) : AndroidViewModel(application) {
    private val application = application
    private val logTag: String = "AD__SFBLEVM"
    private  val logger by lazy { LoggerFactory.getLogger(BleScanViewModel::class.java) }
    public var pairingCode: String? = null
    public var pairingEmail: String? = null
    public var serial: String? = null
    public var device: DeviceModel? = null
    public var devices = HashMap<String, BLEScanResult>()
        private set
    public var scanning: Boolean = false;

    fun readDeviceName(scanResult : ScanResult): String? {
        // Null when the scan result has no scan record.
        return scanResult.scanRecord?.deviceName;
    }

    fun extractSerial(scanResult : ScanResult): String? {

        val data = c_2.c().d(scanResult.scanRecord?.bytes);

        for(d in data as Iterable<d_2>) {
            if(d is v_2) {
                // The first replace matches the literal text, not a pattern
                return String(d.a())
                    .trim()
                    .replace("/[^A-Za-z0-9]/", "")
                    .replace("\u0018", "")
            }
        }

        return null;
    }

}
