package app.setup2

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.bridge.BluetoothPermissionHelper
import com.lorvelio.android.monitor1.R

/**
 * Base of the screens that talk to a device over Bluetooth: checks that Bluetooth is on and
 * permitted, asks for it otherwise, and reports the outcome through [onBluetoothReady].
 */
abstract class BaseBluetoothActivity : BaseActivity() {

    /**
     * getDefaultAdapter gives null on devices without Bluetooth, so this reports false there
     * instead of throwing.
     */
    fun isBluetoothEnabled(): Boolean {
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    }

    /**
     * True when Bluetooth is on and its permissions are held. Otherwise asks the user to turn it
     * on or to grant them and returns false; [onBluetoothReady] follows the user's answer.
     */
    fun checkBluetoothReady(): Boolean {
        if (!isBluetoothEnabled()) {
            // The dialog cannot be closed by back or an outside tap. Choosing Cancel only
            // dismisses it, and onBluetoothReady is not called in that case.
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.please_turn_on_bluetooth)
                .setPositiveButton(R.string.ok) { _, _ ->
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
            return false
        }
        if (!BluetoothPermissionHelper.hasBluetoothPermissions(this)) {
            // Below Android 12 nothing is requested, so false comes back with no later
            // onBluetoothReady call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                    REQUEST_BLUETOOTH_PERMISSIONS
                )
            }
            return false
        }
        return true
    }

    /** Called once the user answered: [enabled] tells whether Bluetooth can now be used. */
    open fun onBluetoothReady(enabled: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // The adapter is checked again as well as the result code, so a RESULT_OK alone never
            // reports ready.
            onBluetoothReady(resultCode == Activity.RESULT_OK && isBluetoothEnabled())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // An empty grantResults, as on an interrupted request, counts as denied. Bluetooth
            // must also still be on.
            onBluetoothReady(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } && isBluetoothEnabled())
        }
    }

    companion object {
        /**
         * Results are routed by request code alone, so these two must differ from each other and
         * from any codes subclasses use.
         */
        const val REQUEST_BLUETOOTH_PERMISSIONS = 125
        const val REQUEST_ENABLE_BLUETOOTH = 1011
    }
}
