/*
 * Shows Bluetooth LE scan results as a sorted list of rows and reports a tapped row as a
 * BluetoothDevice event. A caller passes a map to updateData, which flattens it into the sorted
 * scanResults list. onBindViewHolder reads that list by position. Each row shows the device name
 * or a fallback label, an icon chosen from the adapter-wide model, the serial, signal strength,
 * and a selection marker when the serial from the QR code matches. Taps go into deviceSubject,
 * which callers can only read through getDeviceStream.
 */
package app.scan.adapter

import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.BleScanResultRowBinding
import app.bridge.AppLogger
import com.velnedex.model.BLEScanResult
import com.velnedex.model.DeviceModel
import com.lorvelio.android.monitor1.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleScanAdapter(
    val context: Context,
    deviceModel: String?,
    serialNumber: String?,
    bleMap: HashMap<String, BLEScanResult>
) : RecyclerView.Adapter<BleScanAdapter.BleViewHolder>() {

    private val TAG = "AD__BLEScanResult"
    private val deviceSubject: PublishSubject<BluetoothDevice> = PublishSubject.create()
    /**
     * Only this list backs the rows, and it starts empty, so nothing is shown until updateData
     * runs.
     */
    private var scanResults: ArrayList<BLEScanResult> = ArrayList()
    /**
     * Serial taken from a QR code and compared with each row's own serial when binding.
     */
    private var serialNumber = serialNumber
    private var deviceModel = deviceModel
    /**
     * Kept for reference only; the rows come from scanResults, not from this map.
     */
    var bleMap = bleMap
    private val log : Logger by lazy { LoggerFactory.getLogger(BleScanAdapter::class.java) }

    /**
     * hide() lets callers observe taps without being able to push their own devices.
     */
    fun getDeviceStream(): Observable<BluetoothDevice> {
        var deviceStream = deviceSubject.hide()
        return deviceStream
    }

    /**
     * Depends only on the adapter's model, so every row gets the same icon; a null or unlisted
     * model falls back to manual_morph.
     */
    private fun getIconResId(): Int {
        val resId = if (deviceModel == DeviceModel.WATER_LEAK_DETECTOR.value) {
            R.drawable.manual_waterleak
        } else if (deviceModel == DeviceModel.WIFI_CO_IAQ_DETECTOR.value) {
            R.drawable.manual_apollo
        } else if (deviceModel == DeviceModel.WIFI_IRIS_DETECTOR.value) {
            R.drawable.manual_orchid
        } else if (deviceModel == DeviceModel.WIFI_ATHENA_CO_IAQ.value) {
            R.drawable.athena_device
        } else R.drawable.manual_morph
        return resId
    }

    class BleViewHolder(val binding: BleScanResultRowBinding) : RecyclerView.ViewHolder(binding.root) {
        var scanResult: BLEScanResult? = null
    }

    fun updateData(map: HashMap<String, BLEScanResult>) {
        for (i : Map.Entry<String, BLEScanResult> in map) {
            var bleResult = i.value
            AppLogger.logDebug(TAG, log, "updating data, name: ${bleResult.name}\taddress: ${bleResult.address}serial: ${bleResult.serialNumber}")
        }
        bleMap = map

        // Copies the values so sorting leaves the map untouched; HashMap iteration order is
        // arbitrary, so the sort is what gives rows a stable order.
        val list = ArrayList<BLEScanResult>(bleMap.values)

        // sort by device name, unnamed devices count as "unknown"
        val compareByName = { one: BLEScanResult, two: BLEScanResult ->
            val oneName = (one.scanResult.device.name
                ?: context.getString(R.string.unknown))
            val twoName = two.scanResult.device.name
                ?: context.getString(R.string.unknown)
            oneName.compareTo(twoName)
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower code points.
        list.sortWith(compareByName)
        scanResults = list
        // A full refresh is used because re-sorting can move every row.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: BleViewHolder, position: Int) {
        val currentScanResult = scanResults[position]
        val scanResult = currentScanResult.scanResult
        val device: BluetoothDevice? = scanResult.device
        // A null device or a null advertised name both fall back to the localized unknown label.
        if (device?.name == null) {
            viewHolder.binding.name.text =
                context.getString(R.string.unknown)
        } else {
            viewHolder.binding.name.text = device.name
        }

        viewHolder.binding.deviceImage.setImageResource(getIconResId())
        // The null branch clears and hides the serial view so a recycled row does not keep a
        // previous device's serial.
        if (currentScanResult.serialNumber != null) {
            viewHolder.binding.serial.text =
                context.getString(
                    R.string.ble_serial,
                    currentScanResult.serialNumber
                )
            viewHolder.binding.serial.visibility = View.VISIBLE
        } else {
            viewHolder.binding.serial.text = ""
            viewHolder.binding.serial.visibility = View.GONE
        }

        val txPower: Int? = currentScanResult.scanResult.scanRecord?.txPowerLevel
        val rssi: Int? = currentScanResult.rssi

        // The RSSI may be null and is passed to the indicator as is.
        viewHolder.binding.signalStrengthIndicator.rssi = rssi


        // Selection needs both serials. If either the QR code serial or the device serial is null,
        // the marker is hidden. A recycled holder's name goes back to the plain font first.
        viewHolder.binding.name.typeface = Typeface.DEFAULT
        var qrCodeSerial = serialNumber
        //if there is no QR code serial, just fall through
        if (qrCodeSerial == null) {
            viewHolder.binding.selected.visibility = View.GONE
        } else {
            var deviceSerial = currentScanResult.serialNumber
            //if the device has no serial number, just fall through
            if (deviceSerial == null) {
                viewHolder.binding.selected.visibility = View.GONE
            } else {
                AppLogger.logDebug(TAG, log, "QRSerial: $qrCodeSerial\tdevice serial: $deviceSerial")
                //water leak detectors need an exact serial match
                if (deviceModel == DeviceModel.WATER_LEAK_DETECTOR.value) {
                    // Exact equality only, so a QR serial "X9-12345" does not select a device
                    // reporting "12345" here.
                    if (qrCodeSerial == deviceSerial) {
                        viewHolder.binding.name.typeface = ResourcesCompat.getFont(
                            context, R.font.frutiger_bold
                        )
                        viewHolder.binding.selected.visibility = View.VISIBLE
                    } else {
                        viewHolder.binding.selected.visibility = View.GONE
                    }
                } else {
                    //...other devices match when the QR code serial contains the device serial
                    if (qrCodeSerial.contains(deviceSerial)){
                        // Reached when the QR serial contains the device serial, for example
                        // "X9-12345" containing "12345". The plain-font reset made earlier in this
                        // method undoes the bold on rebind.
                        viewHolder.binding.name.typeface = ResourcesCompat.getFont(
                            context, R.font.frutiger_bold
                        )
                        viewHolder.binding.selected.visibility = View.VISIBLE
                    } else {
                        viewHolder.binding.selected.visibility = View.GONE
                    }
                }
            }
        }

        // The listener is set on every bind so it captures this position's result, replacing any
        // listener a recycled row had.
        viewHolder.itemView.setOnClickListener(View.OnClickListener {
            view: View -> onDeviceClick(scanResult, view)
        })
    }

    private fun onDeviceClick(scanResult: ScanResult, view: View) {
        // Subscribers of getDeviceStream receive the device of the row bound at click time.
        deviceSubject.onNext(scanResult.device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BleViewHolder {
        val from = LayoutInflater.from(parent.context)
        // The row is inflated without attaching it to the parent, which is used only for layout
        // params; RecyclerView attaches it itself.
        val binding = BleScanResultRowBinding.inflate(from, parent, false)
        val viewholder = BleViewHolder(binding)
        RxView.clicks(binding.root).takeUntil(RxView.detaches(parent)).map { device(viewholder) }.subscribe(deviceSubject)
        return viewholder
    }


    private fun device(viewHolder: BleViewHolder): BluetoothDevice {
        return viewHolder.scanResult as BluetoothDevice
    }

    override fun getItemCount(): Int {
        // The count comes from the sorted list, so it stays zero until updateData runs even if the
        // constructor map has entries.
        return scanResults.size
    }

}
