/*
 * Keeps the values of one device-setup flow (pairing code, e-mail, QR serial, model, SSID,
 * manual-flow flag) in public mutable fields, and reads a device's name and serial from a BLE scan
 * result. extractSerial hands the raw advertising bytes to the AD payload parser and takes the
 * serial from the first service-data structure in the record.
 */
package app.wifi.setup

import android.app.Application
import android.bluetooth.le.ScanResult
import androidx.lifecycle.AndroidViewModel
import com.velnedex.model.BLEScanResult
import com.velnedex.model.DeviceModel
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser
import com.neovisionaries.bluetooth.ble.advertising.ADStructure
import com.neovisionaries.bluetooth.ble.advertising.ServiceData
import org.slf4j.LoggerFactory

class BleScanViewModel(application: Application) : AndroidViewModel(application) {
    private val application = application
    private val logTag: String = "AD__SFBLEVM"
    private  val logger by lazy { LoggerFactory.getLogger(BleScanViewModel::class.java) }
    public var pairingCode: String? = null
    public var pairingEmail: String? = null
    public var qrSerial: String? = null
    public var model: DeviceModel? = null
    public var ssid: String? = null
    public var manualFlow: Boolean = false
    public var waterleakRevAOrRevB: String? = null
    /**
     * Callers can add to or clear the map, but only this class can replace it.
     */
    public var devices = HashMap<String, BLEScanResult>()
        private set
    public var scanning: Boolean = false;

    fun readDeviceName(scanResult : ScanResult): String? {
        return scanResult.scanRecord?.deviceName;
    }

    fun extractSerial(scanResult : ScanResult): String? {

        val data = ADPayloadParser.getInstance().parse(scanResult.scanRecord?.bytes);

        // Only the first ServiceData structure is used, and any later ones are ignored.
        for(d in data as Iterable<ADStructure>) {
            if(d is ServiceData) {
                // Drops all but letters, digits and the dash that separates the model code
                return String(d.data)
                    .trim()
                    .replace(Regex("[^A-Za-z0-9-]"), "")
                    .replace("\u0018", "")
            }
        }

        // Reached when the record has no service-data structure.
        return null;
    }

}
