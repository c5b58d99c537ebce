package com.velnedex.model

import android.bluetooth.le.ScanResult

/**
 * Simple class used to hold a BLE scan result
 */
class BLEScanResult(val scanResult: ScanResult) {
    var name: String? = null
    var address: String? = null
    var canShow: Boolean = true
    private var manufacturer: Int? = null
    var rssi: Int? = null
    var serialNumber: String? = null
    /***
     * Parses the device manufacturer from the manufacturer specific data.
     *
     * Only devices whose manufacturer is 1 can be shown.
     *
     */
    init {
        name = scanResult.device.name
        address = scanResult.device.address
        rssi = scanResult.rssi

        // Only the first manufacturer entry is inspected; with no data canShow stays true.
        scanResult.scanRecord?.manufacturerSpecificData?.apply {
            if (size() != 0) {
                val data = valueAt(0)

                // Needs at least three bytes, because the byte second from the end is read.
                if (data == null || data.isEmpty() || data.size <= 2) {
                    return@apply
                }

                try {
                    // Signed byte read, so values above 127 come out negative and are never 1.
                    manufacturer = data[data.size - 2].toInt()
                    canShow = manufacturer == 1
                } catch (e: Exception) {

                }
            }
        }

    }

}
