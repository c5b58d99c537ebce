/*
 * Drives BLE discovery during device setup. Intent extras, or a devData map, seed the view model
 * with the expected model, the QR serial and the flow flags. A low-latency scan then feeds every
 * result through one callback that extracts a serial and resolves its model. With a QR serial
 * outside the manual flow, the first result carrying that serial is connected directly. Without a
 * serial, results compatible with the expected model are listed, and a picked entry passes a model
 * check before connecting. One Handler holds the timeout runnables and any delayed error
 * navigation, and stopScan clears all of it.
 */
package com.velnedex.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.ViewModelProviders

import app.binding.ConfirmProvisionBinding
import app.binding.NoDeviceFoundBinding
import app.bridge.AppLogger
import app.bridge.DeviceModelResolver
import app.bridge.errorMessageFor
import app.scan.adapter.BleScanAdapter
import app.setup2.BaseBluetoothActivity
import app.wifi.setup.BleScanViewModel

import com.velnedex.model.BLEScanResult
import com.velnedex.model.DeviceModel

import com.lorvelio.android.monitor1.R

import io.reactivex.android.schedulers.AndroidSchedulers

import org.slf4j.LoggerFactory

import app.analytics.Screen

import labels.DeviceTypeLabel

@SuppressLint("CheckResult", "ClickableViewAccessibility")
class ScanForBLEActivity : BaseBluetoothActivity() {
    private val logger by lazy { LoggerFactory.getLogger(ScanForBLEActivity::class.java) }
    val viewModel: BleScanViewModel by lazy { ViewModelProviders.of(this).get(BleScanViewModel::class.java) }
    lateinit var binding: NoDeviceFoundBinding
    var deviceAdapter: BleScanAdapter? = null
    /**
     * Set on the first QR serial match so later advertisements of that serial don't connect again;
     * startScan clears it for each new scan.
     */
    private var qrMatchFound = false
    /**
     * Only set when a compatible device is listed without a QR serial, and nothing here resets it.
     * After that, a rescan starts no BLE timer and neither timeout routes to an error.
     */
    private var deviceFound = false
    private val qrTimeoutMs = 3000L  // 3 seconds for QR scan
    /**
     * Used when scanning in the manual flow or without a QR serial; the QR timer is used
     * otherwise.
     */
    private val bleTimeoutMs = 30000L
    private val connectDelayMs = 500L
    /**
     * Read from devData's secondaryAP entry. It lets results pass the listing filter even for Iris
     * or Athena models, and it is forwarded as wifiResetFlow.
     */
    private var secondaryAp = false
    /**
     * Delay before a timeout opens the error screen. It is posted on the same handler, so a
     * stopScan within this window cancels the navigation.
     */
    private val retryDelayMs = 500L
    /**
     * The no-argument constructor binds to the constructing thread's looper, the main thread for
     * an activity, so the timeout runnables run on the UI thread.
     */
    private val handler = Handler()

    private val qrTimeoutRunnable = Runnable { onQrTimeout() }
    private val bleTimeoutRunnable = Runnable { onBleTimeout() }

    /**
     * Runs qrTimeoutMs after a QR-driven scan starts, unless a match already stopped the scan. An
     * expired WIFI_SMOKE_CO serial shows the Wi-Fi fallback at once. Any other known model opens
     * the error screen after retryDelayMs, and a null model leaves the screen as it is.
     */
    private fun onQrTimeout() {
        AppLogger.logDebug(TAG, logger, "qr Timer done, device found: $deviceFound", true)
        if (!deviceFound) {
            if (viewModel.model == DeviceModel.WIFI_SMOKE_CO && DeviceModel.WIFI_SMOKE_CO.isExpired(
                    viewModel.qrSerial, viewModel.model?.modelName, false
                )
            ) {
                showConnectionFailed()
                return
            }
            if (viewModel.model != null) {
                handler.postDelayed({
                    openAddDeviceError()
                }, retryDelayMs)
            }
        }
    }

    /**
     * Unlike the QR timeout, both smoke-CO models always go to the Wi-Fi fallback here, with no
     * expiry check. Other non-null models open the error screen after retryDelayMs.
     */
    private fun onBleTimeout() {
        AppLogger.logDebug(TAG, logger, "ble Timer done, device found: $deviceFound", true)
        if (!deviceFound) {
            if (viewModel.model == DeviceModel.WIFI_SMOKE_CO || viewModel.model == DeviceModel.BLE_SMOKE_CO) {
                showConnectionFailed()
            } else if (viewModel.model != null) {
                handler.postDelayed({
                    openAddDeviceError()
                }, retryDelayMs)
            }
        }
    }

    override fun getScreenName(): String = Screen.WIFI_DETECTOR_SELECT.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan_for_ble)
        binding = NoDeviceFoundBinding.bind(childView)

        setToolbarTitle("")

        // Read intent extras into viewModel
        viewModel.model = intent.getSerializableExtra("model") as DeviceModel?
        viewModel.ssid = intent.getStringExtra("ssid")
        // normalizeSerial is called on WIFI_SMOKE_CO with the intent model's name, whatever that
        // model is.
        viewModel.qrSerial = intent.getStringExtra("serial")
        viewModel.qrSerial =
            DeviceModel.WIFI_SMOKE_CO.normalizeSerial(viewModel.model?.modelName, viewModel.qrSerial)
        viewModel.manualFlow = intent.getBooleanExtra("manualFlow", false)
        viewModel.waterleakRevAOrRevB = intent.getStringExtra("waterleak_revA_or_revB")

        // A devData map overrides the intent values. Its serial decides the model, and turning off
        // the manual flow sends results down the QR match path in handleResult.
        val devData = intent.getSerializableExtra("devData")
        if (devData != null) {
            val devDataMap = devData as HashMap<String, Any>
            viewModel.qrSerial = devDataMap["serialNumber"] as String?
            viewModel.model = viewModel.qrSerial?.let { serial ->
                DeviceModelResolver.resolveDeviceModel(serial)
            }
            secondaryAp = devDataMap["secondaryAP"] as Boolean
            viewModel.manualFlow = false
        }

        // This is compared by name and placed after the devData override, so it sees the final
        // model.
        if (viewModel.model?.modelName == DeviceModel.WIFI_CO_IAQ_DETECTOR.modelName) {
            viewModel.qrSerial =
                DeviceModel.WIFI_CO_IAQ_DETECTOR.normalizeSerial(viewModel.model?.modelName, viewModel.qrSerial)
        }

        // The adapter is given the same devices map that scan results are stored in and that
        // connectToDevice reads back by address.
        deviceAdapter = BleScanAdapter(this, viewModel.model?.modelName, viewModel.qrSerial, viewModel.devices)
        binding.recyclerView.adapter = deviceAdapter
        // The animation stays up until handleManualScanResult adds the first compatible device.
        hideScanList()

        // Each device picked from the list stops the scan, and its stored serial is resolved to a
        // model; an entry without a stored serial is ignored. If the resolved model differs from
        // the expected one, the user must confirm before the found model is adopted and the
        // connection starts. Choosing Return leaves the scan stopped.
        deviceAdapter?.getDeviceStream()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { device ->
                stopScan()
                val serial = (viewModel.devices[device.address] as BLEScanResult?)?.serialNumber
                if (serial != null) {
                    val resolvedModel = DeviceModelResolver.resolveDeviceModel(serial)
                    val desiredModel = viewModel.model
                    if (desiredModel != resolvedModel) {
                        showModelMismatchDialog(
                            desiredModel, resolvedModel,
                            onProceed = {
                                viewModel.model = DeviceModelResolver.resolveDeviceModel(serial)
                                connectToDevice(device)
                            },
                            onReturn = {}
                        )
                        return@subscribe
                    }
                    viewModel.model = DeviceModelResolver.resolveDeviceModel(serial)
                    connectToDevice(device)
                }
            }

        binding.swipeRefresh.apply {
            // A pull rescans, which clears the list and resets the QR match.
            setOnRefreshListener {
                AppLogger.logDebug(TAG, logger, "swiperefresh...called", true)
                startScan()
            }
        }
    }

    /**
     * Together with onStop, this keeps scanning and its timers tied to the visible activity.
     */
    override fun onResume() {
        super.onResume()
        if (checkBluetoothReady()) {
            startScan()
        }
    }

    override fun onStop() {
        super.onStop()
        stopScan()
    }

    /**
     * Does nothing unless checkBluetoothReady returns true. The serial sent on is re-read from the
     * devices map, so it becomes null if the address was never stored. The next activity gets the
     * device, model, flow flag, serial and secondaryAp as wifiResetFlow, and this activity
     * finishes.
     */
    fun connectToDevice(device: BluetoothDevice) {
        AppLogger.logDebug(TAG, logger, "connectToDevice(): $device", true)
        if (checkBluetoothReady()) {
            val bleScanResult = viewModel.devices[device.address] as BLEScanResult?
            viewModel.qrSerial = bleScanResult?.serialNumber
            AppLogger.logDebug(TAG, logger, "Selected Serial Number: ${viewModel.qrSerial}", true)
            val bleIntent = Intent(this, ConnectToBLEDeviceActivity::class.java)
            bleIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            bleIntent.putExtra("KEY_BLE_DEVICE", device)
            bleIntent.putExtra("model", viewModel.model)
            bleIntent.putExtra("manualFlow", viewModel.manualFlow)
            bleIntent.putExtra("serial", viewModel.qrSerial)
            bleIntent.putExtra("wifiResetFlow", secondaryAp)
            startActivity(bleIntent)
            finish()
        }
    }

    /**
     * Batch and single results share handleResult; a failure is only passed to the base class.
     */
    private var scanCallback: ScanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: List<ScanResult>) {
            for (result in results) {
                handleResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleResult(result)
        }

        private fun handleResult(result: ScanResult) {
            viewModel.readDeviceName(result)
            val serialNumber = viewModel.extractSerial(result)
            val bleScanResult = BLEScanResult(result)
            bleScanResult.serialNumber = serialNumber
            Log.e(
                "TAG",
                "viewModel.qrSerial: " + viewModel.qrSerial + " " + viewModel.model + "isSecondaryAP: " + secondaryAp + " bleScanResult.canShow: " + bleScanResult.canShow
            )
            // A result passes if it can be shown, if this is the secondary-AP flow, or if the
            // expected model is not Iris or Athena; otherwise only the commissioned message is
            // logged.
            if (bleScanResult.canShow || secondaryAp || !DeviceModelResolver.isIrisOrAthena(viewModel.model)) {
                // Results without a serial, or whose serial resolves to no model, are dropped
                // silently.
                val foundSerial = bleScanResult.serialNumber ?: return
                val foundModel = DeviceModelResolver.resolveDeviceModel(foundSerial)
                val expectedModel = viewModel.model
                if (foundModel == null) return
                // Example: with qrSerial "ABC123", not in the manual flow, a result with serial
                // "ABC123" stops the scan. The result is stored under its address so
                // connectToDevice can read the serial back, and then the device is connected.
                if (viewModel.qrSerial != null && !viewModel.manualFlow && !qrMatchFound && viewModel.qrSerial == serialNumber) {
                    AppLogger.logDebug(TAG, logger, "found the QR model in the scan list", true)
                    qrMatchFound = true
                    stopScan()
                    val device = bleScanResult.scanResult.device
                    viewModel.devices[device.address] = bleScanResult
                    connectToDevice(device)
                } else if (viewModel.qrSerial.isNullOrEmpty()) {
                    // Without a QR serial, manual flow or not, compatible devices are listed.
                    val compatibleModels = getCompatibleModels(foundModel.modelName)
                    // Example: an expected WIFI_SMOKE_CO and a found BLE_SMOKE share one group in
                    // getCompatibleModels, so the device is listed. A found WATER_LEAK_DETECTOR is
                    // only logged. A null expected model never matches.
                    if (compatibleModels.contains(expectedModel?.modelName)) {
                        Log.e("TAG", "Manual and Scanned Devices are same model")
                        deviceFound = true
                        handleManualScanResult(result, bleScanResult)
                    } else {
                        AppLogger.logDebug(
                            TAG,
                            logger,
                            "Manual " + expectedModel?.modelName + " and Scanned Devices " + foundModel.modelName + " are not same model",
                            true
                        )
                        Log.e(
                            "TAG",
                            "Manual " + (if (expectedModel != null) expectedModel.modelName else null) + " and Scanned Devices " + foundModel.modelName + " are not same model"
                        )
                    }
                } else if (viewModel.qrSerial != null && !viewModel.manualFlow && !qrMatchFound && viewModel.qrSerial != serialNumber) {
                    val msg = "You scanned QR is different, Scanned : " + viewModel.qrSerial + " Got: " + serialNumber
                    AppLogger.logDebug(TAG, logger, msg, true)
                } else {
                    // Reached, for example, in the manual flow with a QR serial set, or after a
                    // match has already been found.
                    AppLogger.logDebug(TAG, logger, "No Devices found...", true)
                }
            } else {
                AppLogger.logDebug(
                    TAG,
                    logger,
                    "found the device but it is already commissioned.",
                    true
                )
            }
        }
    }

    /**
     * Swaps the animation for the device list; the refresh view holds the list.
     */
    fun showScanList() {
        AppLogger.logDebug(TAG, logger, "showScanList()", true)
        binding.swipeRefresh.visibility = View.VISIBLE
        binding.animation.visibility = View.GONE
        binding.animationText.visibility = View.GONE
    }

    fun hideScanList() {
        AppLogger.logDebug(TAG, logger, "hideScanList()", true)
        binding.swipeRefresh.visibility = View.GONE
        binding.animation.visibility = View.VISIBLE
        binding.animation.playAnimation()
        binding.animationText.visibility = View.VISIBLE
    }

    /**
     * Replaces the animation text with the failure message and reveals the Wi-Fi setup option.
     * That option opens NoBLEConnectWifiActivity without finishing this activity.
     */
    fun showConnectionFailed() {
        binding.animation.pauseAnimation()
        binding.animationText.text = getString(R.string.ble_connection_failed)
        binding.setupWithWifiView.visibility = View.VISIBLE
        binding.setupWithWifiView.setOnClickListener { this@ScanForBLEActivity.openNoBleConnectWifi() }
    }

    /**
     * If the adapter is off or has no LE scanner, the refresh spinner stops, checkBluetoothReady
     * handles a disabled adapter, and no timer starts. Otherwise the map and list are cleared
     * first, so entries from an earlier scan never remain. Then a timer is chosen: the BLE timer
     * for manual or serial-less flows, skipped once a device was found, and the QR timer
     * otherwise. Last, an unfiltered scan begins.
     */
    fun startScan() {
        AppLogger.logDebug(TAG, logger, "scan()", true)
        qrMatchFound = false
        binding.noDeviceFound.visibility = View.GONE
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        if (!bluetoothAdapter.isEnabled || bluetoothLeScanner == null) {
            AppLogger.logDebug(TAG, logger, "adapter.isEnabled: ${bluetoothAdapter.isEnabled}\tscanner null = ${bluetoothLeScanner == null}", true)
            binding.swipeRefresh.isRefreshing = false
            if (!bluetoothAdapter.isEnabled) {
                checkBluetoothReady()
            }
            return
        }
        viewModel.devices.clear()
        deviceAdapter?.updateData(viewModel.devices)
        AppLogger.logDebug(TAG, logger, "startScan()", true)
        if (viewModel.manualFlow || viewModel.qrSerial == null) {
            if (!deviceFound) startBleDeviceTimer()
        } else {
            startQrDeviceTimer()
        }
        bluetoothLeScanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
    }

    fun stopScan() {
        AppLogger.logDebug(TAG, logger, "stopScan()", true)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // removeCallbacksAndMessages(null) drops every pending post on the handler: both timeouts
        // and any delayed openAddDeviceError.
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Passes ssid, flow and model on and keeps this activity on the stack.
     */
    fun openNoBleConnectWifi() {
        AppLogger.logDebug(TAG, logger, "toNoBLEConnectWifiActivity", true)
        val noBleIntent = Intent(this, NoBLEConnectWifiActivity::class.java)
        noBleIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        noBleIntent.putExtra("ssid", viewModel.ssid)
        noBleIntent.putExtra("manualFlow", viewModel.manualFlow)
        noBleIntent.putExtra("model", viewModel.model)
        startActivity(noBleIntent)
    }

    fun startQrDeviceTimer() {
        AppLogger.logDebug(TAG, logger, "startQRDeviceTimer()", true)
        // Fires once; stopScan cancels it.
        handler.postDelayed(qrTimeoutRunnable, qrTimeoutMs)
    }

    fun startBleDeviceTimer() {
        AppLogger.logDebug(TAG, logger, "startBLEDeviceTimer()", true)
        handler.postDelayed(bleTimeoutRunnable, bleTimeoutMs)
    }

    /**
     * Forwards serial, ssid, the BLEError message, flow, model and water-leak revision to the
     * error screen, then finishes.
     */
    fun openAddDeviceError() {
        val addDeviceErr = AddDeviceShowErrorActivity.bleErrorIntent(this)
        addDeviceErr.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        addDeviceErr.putExtra("serial", viewModel.qrSerial)
        addDeviceErr.putExtra("ssid", viewModel.ssid)
        addDeviceErr.putExtra("ERROR_DESCRIPTION", (errorMessageFor("BLEError", this)))
        addDeviceErr.putExtra("manualFlow", viewModel.manualFlow)
        addDeviceErr.putExtra("model", viewModel.model)
        addDeviceErr.putExtra("waterleak_revA_or_revB", viewModel.waterleakRevAOrRevB)
        startActivity(addDeviceErr)
        finish()
    }

    /**
     * Each address is stored only once, so repeated advertisements keep the first result and don't
     * refresh the list. Once the map is non-empty, the view work posted to the UI thread stops the
     * spinner, shows the list if hidden and reveals the selection headings.
     */
    fun handleManualScanResult(scanResult: ScanResult, bleScanResult: BLEScanResult) {
        val isNewDevice = !viewModel.devices.containsKey(scanResult.device.address)
        if (isNewDevice) {
            viewModel.devices[scanResult.device.address] = bleScanResult
            AppLogger.logDebug(
                TAG,
                logger,
                "Scan result device name: ${scanResult.device.name}\taddress: ${scanResult.device.address}\tserial: ${bleScanResult.serialNumber}",
                true
            )
        }

        runOnUiThread {
            if (isNewDevice) {
                deviceAdapter?.updateData(viewModel.devices)
            }
            if (viewModel.devices.size > 0) {
                binding.swipeRefresh.isRefreshing = false
                if (binding.swipeRefresh.visibility != View.VISIBLE) {
                    showScanList()
                }
                binding.noDeviceFound.visibility = View.GONE
                binding.selectBleHeading.visibility = View.VISIBLE
                binding.selectLabel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The four smoke models form one group in which each accepts the others. The other four known
     * models match only themselves, and any other name gives an empty array, so nothing is listed.
     */
    fun getCompatibleModels(deviceModel: String): Array<String> {
        return when (deviceModel) {
            DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.modelName,
            DeviceModel.BLE_SMOKE_CO.modelName,
            DeviceModel.WIFI_SMOKE_CO.modelName,
            DeviceModel.BLE_SMOKE.modelName -> arrayOf(
                DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.modelName,
                DeviceModel.BLE_SMOKE_CO.modelName,
                DeviceModel.WIFI_SMOKE_CO.modelName,
                DeviceModel.BLE_SMOKE.modelName
            )
            DeviceModel.WATER_LEAK_DETECTOR.modelName -> arrayOf(DeviceModel.WATER_LEAK_DETECTOR.modelName)
            DeviceModel.WIFI_CO_IAQ_DETECTOR.modelName -> arrayOf(DeviceModel.WIFI_CO_IAQ_DETECTOR.modelName)
            DeviceModel.WIFI_IRIS_DETECTOR.modelName -> arrayOf(DeviceModel.WIFI_IRIS_DETECTOR.modelName)
            DeviceModel.WIFI_ATHENA_CO_IAQ.modelName -> arrayOf(DeviceModel.WIFI_ATHENA_CO_IAQ.modelName)
            else -> emptyArray()
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through its two buttons. The message
     * receives the expected model's name first and the found model's name second.
     */
    fun showModelMismatchDialog(
        expectedModel: DeviceModel?,
        foundModel: DeviceModel?,
        onProceed: () -> Unit,
        onReturn: () -> Unit
    ) {
        val dialogBinding = ConfirmProvisionBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(dialogBinding.root)
        val expectedName = getModelDisplayName(expectedModel)
        val foundName = getModelDisplayName(foundModel)
        dialogBinding.youSelected.text = String.format(
            getString(R.string.alert_confirm_choose),
            expectedName,
            foundName
        )
        // Proceed runs on release, not on a click. A cancelled touch neither dismisses nor
        // proceeds.
        dialogBinding.btnContinue.setTouchListener { _, event ->
            when (event.action) {
                // The press is consumed; the dialog reacts on release
                MotionEvent.ACTION_DOWN -> true
                MotionEvent.ACTION_UP -> {
                    // Dismissing first removes the dialog before onProceed may start the next
                    // activity and finish this one. Returning false leaves the release unconsumed.
                    dialog.dismiss()
                    onProceed.invoke()
                    false
                }
                else -> super.onTouchEvent(event)
            }
        }

        dialogBinding.btnReturn.setOnClickListener {
            dialog.dismiss()
            onReturn.invoke()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Both smoke-CO models share one label. Null and any model not listed, including Iris and
     * Athena, fall back to the smart-smoke IAQ label.
     */
    fun getModelDisplayName(model: DeviceModel?): String {
        return when (model) {
            DeviceModel.WIFI_SMOKE_CO, DeviceModel.BLE_SMOKE_CO -> getString(DeviceTypeLabel.SMOKE_CO_ALARM.labelRes)
            DeviceModel.BLE_SMOKE -> getString(DeviceTypeLabel.SMART_SMOKE.labelRes)
            DeviceModel.BLE_SMOKE_IAQ_DETECTOR -> getString(DeviceTypeLabel.SMART_SMOKE_IAQ.labelRes)
            DeviceModel.WIFI_CO_IAQ_DETECTOR -> getString(DeviceTypeLabel.CO_IAQ.labelRes)
            DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR -> getString(DeviceTypeLabel.SMOKE_CO_IAQ.labelRes)
            DeviceModel.WATER_LEAK_DETECTOR -> getString(DeviceTypeLabel.WATER_LEAK.labelRes)
            else -> getString(DeviceTypeLabel.SMART_SMOKE_IAQ.labelRes)
        }
    }

    companion object {
        /**
         * Tag passed to every AppLogger call.
         */
        val TAG = "AD__ScanForBLE"
    }
}
