package com.velnedex.view

import android.content.Intent
import android.os.Bundle
import app.bridge.BluetoothPermissionHelper
import app.bridge.MethodChannelHandler
import app.setup2.NotificationPermissionActivity
import com.velnedex.App
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Hosts the Flutter UI: its method channel is the app's link to Flutter (App.methodChannel), and
 * the calls Flutter makes on it go to MethodChannelHandler. The "payload" extra (a deep link or a
 * notification) is handed to Flutter through App.handleRedirection.
 */
class LorvelioFlutterActivity : NotificationPermissionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A payload that launches the activity is handled here. One that arrives while it is
        // running goes through onNewIntent.
        redirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        redirect(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name must match the MethodChannel opened on the Flutter side, or no calls
        // arrive.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        (application as App).methodChannel = channel
        // Each handler answers success(null) after it runs. checkServices replies through the
        // result it is given, and unknown methods get notImplemented.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "addDevice" -> MethodChannelHandler.handleAddDevice(this, call).also { result.success(null) }
                "scanDevice" -> MethodChannelHandler.handleScanDevice(this, call).also { result.success(null) }
                "attachDevice" -> MethodChannelHandler.handleAttachDevice(this, call).also { result.success(null) }
                "changeEnvironment" -> MethodChannelHandler.handleEnvironmentChange(call).also { result.success(null) }
                "updateUser" -> MethodChannelHandler.handleUpdateUser(this, call).also { result.success(null) }
                "checkServices" -> (call.arguments as Map<*, *>).let { args ->
                    MethodChannelHandler.checkServicesWithRetry(this, (args["serviceNames"] as List<*>).map { it.toString() },
                        result, showDialog = args["showDialog"] as Boolean? ?: false)
                }
                "checkBluetooth" -> result.success(BluetoothPermissionHelper.checkBluetoothReady(this))
                "logout" -> App.logout(this, false).also { result.success(null) }
                "launchHelpShiftHushTest", "launchHelpShiftWalkthrough", "launchHelpShifScreen",
                "launchHelpShifScreenTNC", "_launchHelpShiftPrivacyPolicy" ->
                    MethodChannelHandler.launchHelpShiftScreen(this, call.method).also { result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    private fun redirect(intent: Intent?) {
        // Without a "payload" extra there is nothing to redirect.
        val payload = intent?.getStringExtra("payload") ?: return
        // A payload that is not a JSON object throws JSONException here.
        val json = JSONObject(payload)
        // Every value is flattened to a string: {"id":5} becomes id -> "5", and nested objects
        // become their JSON text.
        val data = json.keys().asSequence().associateWith { json.optString(it) }
        (application as App).handleRedirection(data)
    }

    companion object {
        /**
         * The Dart side must use this exact name.
         */
        const val CHANNEL = "com.lorvelio.android.monitor1/native"
    }
}
