/*
 * Gates Bluetooth use on the adapter being on and, from API 31, on BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN being granted. checkBluetoothReady is the entry point: it returns true only when
 * both conditions hold, and otherwise shows a dialog and returns false, leaving the caller to
 * check again later. The dialog buttons lead to enableBluetooth. On older releases it switches the
 * adapter on directly. On newer ones it either opens the system enable screen or requests the
 * permissions, showing a rationale dialog first when Android reports that one is due. Outcomes
 * arrive in the activity's result callbacks, not here.
 */
package app.bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.setup2.NotificationPermissionActivity
import com.velnedex.view.LorvelioFlutterActivity
import com.lorvelio.android.monitor1.R

/**
 * Helper class for managing Bluetooth permissions and readiness checks.
 */
object BluetoothPermissionHelper {

    /**
     * Turn Bluetooth on, or ask for the permissions needed to do so.
     */
    fun enableBluetooth(activity: LorvelioFlutterActivity) {

        // check SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // SDK < 31, no run-time BLE permission check, enable directly
            BluetoothAdapter.getDefaultAdapter().enable()
        } else {
            // SDK >= 31, need to check run-time BLE permission
            if (hasBluetoothPermissions(activity)) {
                // ask the user to enable BLE
                requestEnableBluetooth(activity)
            } else {
                // check BLE permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)
                ) {
                    // no rationale needed, request BLE permission
                    requestBluetoothPermissions(activity)
                } else {
                    // rationale needed, show prompt message
                    AlertDialog.Builder(activity).setCancelable(false).setMessage(R.string.allow_nearby_devicess_permission_needed)
                        .setNegativeButton(R.string.give_permission,
                            DialogInterface.OnClickListener { di, i ->
                                requestBluetoothPermissions(activity)
                                // The dialog is closed after the request call; the permission
                                // prompt itself is shown by the system.
                                di.dismiss()
                            }).setPositiveButton(
                            R.string.refuse,
                            DialogInterface.OnClickListener { di, i -> di.dismiss() })
                        .show()
                }
            }
        }
    }

    /**
     * The enabled state is checked before permissions, so a user with Bluetooth off sees only the
     * turn-on dialog. Choosing OK goes through ensureBluetoothEnabled, which checks the state
     * again before calling enableBluetooth.
     */
    fun checkBluetoothReady(activity: LorvelioFlutterActivity): Boolean {
        if (!isBluetoothEnabled()) {
            AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.please_turn_on_bluetooth)
                .setNegativeButton(R.string.ok,
                    DialogInterface.OnClickListener { _, _ ->
                        ensureBluetoothEnabled(activity)
                    })
                .setPositiveButton(R.string.cancel,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .show()
        } else {
            if (!hasBluetoothPermissions(activity)) {
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(R.string.allow_nearby_devicess_permission_needed)
                    .setNegativeButton(R.string.give_permission,
                        DialogInterface.OnClickListener { dialog, _ ->
                            requestBluetoothPermissions(activity)
                            dialog.dismiss()
                        })
                    .setPositiveButton(R.string.refuse,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .show()
                // Returns false even if the user grants access from this dialog, because the grant
                // arrives later; the caller must check again after the permission result.
                return false
            } else {
                return true
            }
        }
        // Reached only on the Bluetooth-off path, whatever the user picks in that dialog.
        return false
    }


    fun ensureBluetoothEnabled(activity: LorvelioFlutterActivity) {
        if (!isBluetoothEnabled()) {
            enableBluetooth(activity)
        }
    }


    /**
     * Check if Bluetooth is enabled.
     */
    fun isBluetoothEnabled(): Boolean {
        return (BluetoothAdapter.getDefaultAdapter().isEnabled)
    }

    /**
     * Check if has necessary permissions for Bluetooth.
     */
    fun hasBluetoothPermissions(context: Context): Boolean {
        // Below API 31 these are not runtime permissions, so the method reports true; from API 31
        // both must be granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
                ) && (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED
                )
        } else {
            true
        }
    }

    /**
     * Request Bluetooth permissions.
     */
    fun requestBluetoothPermissions(activity: LorvelioFlutterActivity) {
        // 125 is the request code the activity receives back in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            ),
            125
        )
    }

    /**
     * Ask the user to enable Bluetooth.
     */
    fun requestEnableBluetooth(activity: NotificationPermissionActivity) {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The user's answer comes back through the activity's onActivityResult with code 1011;
        // nothing here waits for it.
        activity.startActivityForResult(intent, 1011)
    }
}
