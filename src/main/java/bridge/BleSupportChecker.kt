package bridge

import android.content.Context
import android.content.pm.PackageManager

class BleSupportChecker {
    /**
     * Tells only whether the hardware has BLE, not whether Bluetooth is on or permitted.
     */
    fun isSupported(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }
}
