/*
 * Carries out Flutter method-channel calls on the native side. Device calls copy the argument map
 * into App fields through applyAppConfig, resolve a DeviceModel, and save the passed token only
 * when none is stored. They then start ScanForBLEActivity or AttachDeviceActivity with extras.
 * checkServicesWithRetry reports to the channel result and retries by calling itself. The
 * environment and user-update handlers persist their data through ProfileHelper, and every step is
 * logged through AppLogger.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import com.velnedex.App
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.DeviceModel
import com.velnedex.model.Environment
import com.velnedex.model.User
import com.velnedex.view.AttachDeviceActivity
import com.velnedex.view.LorvelioFlutterActivity
import com.velnedex.view.ScanForBLEActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.HashMap

object MethodChannelHandler {
    /**
     * The logger is created on first use through ChannelLoggerProvider.
     */
    val log by lazy(ChannelLoggerProvider)

    /**
     * Each value is read with an `as` cast. A missing key gives null (or the default below), and a
     * value of another type, such as an Int sent for latitude, throws ClassCastException.
     */
    fun applyAppConfig(app: App, devData: Map<*, *>) {
        app.apply {
            locationId = devData["locId"] as String?
            propertyName = devData["propertyName"] as String?
            roomName = devData["roomName"] as String?
            deviceName = devData["deviceName"] as String?
            countryCode = devData["countryCode"] as String?
            latitude = devData["latitude"] as Double? ?: 0.0
            longitude = devData["longitude"] as Double? ?: 0.0
            // Missing numbers become 0.0.
            accuracy = devData["accuracy"] as Double? ?: 0.0
            altitude = devData["altitude"] as Double? ?: 0.0
            // A missing firstDevice key becomes false.
            isFirstDevice = devData["firstDevice"] as Boolean? ?: false
        }
    }

    /**
     * Each failed attempt builds a new ServiceChecker and calls itself with retryCount + 1. With
     * the defaults, attempts run at retryCount 0 through 5, six in all, before the channel gets
     * [false, null]. A success replies [true, missingService]. Both outcomes are sent through
     * result.success, never result.error.
     */
    fun checkServicesWithRetry(
        context: Context,
        serviceNames: List<String>,
        result: MethodChannel.Result,
        retryCount: Int = 0,
        showDialog: Boolean = false,
        maxRetries: Int = 5
    ) {
        val checker = ServiceChecker(context)
        // showDialog is passed unchanged to every retry.
        checker.findDeviceAddress(
            serviceNames.toTypedArray(),
            showDialog,
            success = { missingService ->
                result.success(listOf(true, missingService))
            },
            failure = {
                if (retryCount < maxRetries) {
                    // Retry ahead if under max retries
                    checkServicesWithRetry(
                        context,
                        serviceNames,
                        result,
                        retryCount + 1,
                        showDialog,
                        maxRetries
                    )
                } else {
                    // Give up
                    result.success(listOf(false, null))
                }
            }
        )
    }

    /**
     * Only a Map argument is handled. Any other value makes the call do nothing, and no activity
     * starts.
     */
    fun handleAddDevice(
        lorvelioFlutterActivity: LorvelioFlutterActivity,
        call: MethodCall
    ) {
        val devData = call.arguments
        when (devData) {
            is Map<*, *> -> {
                val app = lorvelioFlutterActivity.application as App
                applyAppConfig(app, devData)
                // A non-empty qrCode takes precedence and is resolved as a serial. For example,
                // qrCode "" with modelType set falls through to fromModelKey. With neither
                // present, a null model is put in the intent.
                val serial = devData["qrCode"] as String?
                val modelType = devData["modelType"] as String?
                val model = if (serial != null && serial.isNotEmpty()) {
                    DeviceModelResolver.resolveDeviceModel(serial)
                } else if (modelType != null) {
                    DeviceModelResolver.fromModelKey(modelType)
                } else {
                    null
                }

                // app.modelName changes only for WIFI_IRIS_DETECTOR. For other models it keeps
                // whatever a previous call stored.
                if (DeviceModel.WIFI_IRIS_DETECTOR == model) {
                    app.modelName = devData["model"] as String?
                }
                val intent = Intent(lorvelioFlutterActivity, ScanForBLEActivity::class.java)
                intent.putExtra("screenName", call.method)
                intent.putExtra("model", model)
                intent.putExtra("manualFlow", devData["manualFlow"] as Boolean?)
                intent.putExtra("serial", serial)
                // The same serial value is sent under both "serial" and "ssid".
                intent.putExtra("ssid", serial)
                val token = devData["token"] as String?
                val secureManager = App.getTokenManager(lorvelioFlutterActivity)
                val hasToken = secureManager.hasToken()
                AppLogger.logDebug("addDeviceClick", log, "Has Token: $hasToken", true)
                // A passed token is saved only when the token manager holds none, so an existing
                // token is never overwritten here.
                if (!hasToken && token != null) {
                    secureManager.saveToken(token)
                    AppLogger.logDebug("addDeviceClick", log, "Token updated in token manager", true)
                }
                // No isDebuggable argument is passed, so this line reaches the console only when
                // debugEnabled is true.
                AppLogger.logDebug(
                    "addDeviceClick",
                    log,
                    "${app.locationId}, ${app.propertyName}, ${app.roomName}, ${app.deviceName}"
                )
                lorvelioFlutterActivity.startActivity(intent)
            }
        }
    }

    fun handleAttachDevice(
        lorvelioFlutterActivity: LorvelioFlutterActivity,
        call: MethodCall
    ) {
        val app = lorvelioFlutterActivity.application as App
        // The argument is cast to HashMap. Any other type throws ClassCastException, which this
        // method does not catch.
        val devData = call.arguments as HashMap<*, *>
        applyAppConfig(app, devData)
        // A missing "model" key leaves the model extra null.
        val serialKey = devData["serialNumber"] as String?
        val modelKey = devData["model"] as String?
        val model = if (modelKey != null) {
            DeviceModelResolver.fromModelKey(modelKey)
        } else {
            null
        }
        val intent = Intent(lorvelioFlutterActivity, AttachDeviceActivity::class.java)
        intent.putExtra("serial", serialKey)
        intent.putExtra("sfx_device_model_number", devData["sfx_device_model_number"] as String?)
        intent.putExtra("model", model)
        lorvelioFlutterActivity.startActivity(intent)
    }

    fun handleScanDevice(
        lorvelioFlutterActivity: LorvelioFlutterActivity,
        call: MethodCall
    ) {
        val app = lorvelioFlutterActivity.application as App
        // This uses the same HashMap cast as handleAttachDevice, so a non-HashMap argument throws
        // here.
        val devData = call.arguments as HashMap<*, *>
        applyAppConfig(app, devData)
        // The "model" string is stored as modelName for every scan, while handleAddDevice sets it
        // only for WIFI_IRIS_DETECTOR.
        app.modelName = devData["model"] as String?
        val token = devData["token"] as String?
        val secureManager = App.getTokenManager(lorvelioFlutterActivity)
        val hasToken = secureManager.hasToken()
        AppLogger.logDebug("scanDeviceMethod", log, "Has Token: $hasToken", true)
        if (!hasToken && token != null) {
            secureManager.saveToken(token)
            AppLogger.logDebug("scanDeviceMethod", log, "Token updated in token manager", true)
        }
        val intent = Intent(lorvelioFlutterActivity, ScanForBLEActivity::class.java)
        // The whole argument map is passed on as a Serializable extra, so ScanForBLEActivity reads
        // the fields itself rather than getting separate extras.
        intent.putExtra("devData", devData)
        lorvelioFlutterActivity.startActivity(intent)
    }

    fun launchHelpShiftScreen(
        lorvelioFlutterActivity: LorvelioFlutterActivity,
        call: String?
    ) {
        // The call names are matched exactly as written. Any other name, including null, does
        // nothing.
        when (call) {
            "launchHelpShiftHushTest" ->
                HelpShiftLauncher.launchSection(
                    lorvelioFlutterActivity,
                    HelpShiftConfig.instance. hushTestSection
                )

            "launchHelpShiftWalkthrough" ->
                HelpShiftLauncher.launchSection(
                    lorvelioFlutterActivity,
                    HelpShiftConfig.instance.walkthroughSection
                )

            "launchHelpShifScreen" ->
                HelpShiftLauncher.launchScreen(lorvelioFlutterActivity)

            "launchHelpShifScreenTNC" ->
                HelpShiftLauncher.launchSection(
                    lorvelioFlutterActivity,
                    HelpShiftConfig.instance.tncSection
                )

            "_launchHelpShiftPrivacyPolicy" ->
                HelpShiftLauncher.launchSection(
                    lorvelioFlutterActivity,
                    HelpShiftConfig.instance.privacyPolicySection
                )

            else -> {}
        }
    }

    fun handleEnvironmentChange(
        call: MethodCall
    ) {
        val environmentInfo = call.arguments
        // Only a Map is turned into an Environment and stored. Any other argument is just logged.
        if (environmentInfo is Map<*, *>) {
            val env = Environment.fromArgs(environmentInfo)
            ProfileHelper.setEnvironment(env)
            AppLogger.logDebug(
                "MethodChannelUtils",
                log,
                "Change native ENV to $env, data passed from flutter: $environmentInfo ",
                true
            )
        } else {
            AppLogger.logDebug("MethodChannelUtils", log, "Environment info passed in wrong format", true)
        }
    }

    fun handleUpdateUser(
        lorvelioFlutterActivity: LorvelioFlutterActivity,
        call: MethodCall
    ) {
        try {
            val json = call.arguments
            // A non-String argument is silently ignored, with no profile update and no log line.
            if (json is String) {
                // If Gson yields null, no token is saved, and the user!! below throws
                // NullPointerException. That is caught at the end and logged through logError.
                val user: User? = ServiceGenerator.gson.fromJson(json, User::class.java)
                val accessToken = user?.accessToken

                if (accessToken != null) {
                    AppLogger.logDebug(
                        "MethodChannelUtils",
                        log,
                        "updateUserInfo: access token present and update to secure preference"
                    )

                    // Store token in secure preference
                    val secureManager = App.getTokenManager(lorvelioFlutterActivity)
                    secureManager.saveToken(accessToken)
                }
                // The profile is stored after the token is saved, so a storage failure here leaves
                // the new token already saved.
                ProfileHelper.storeProfile(lorvelioFlutterActivity, user!!)
                (lorvelioFlutterActivity.application as App).apply {
                    // `this` is needed because the local accessToken val would otherwise shadow
                    // App's property inside apply.
                    this.accessToken = user.accessToken
                    refreshToken = user.refreshToken
                    idToken = user.idToken
                }
                // This is called for its side effects, setting the default Locale and the
                // SdkFacade user identifier from the stored language. The Context it returns is
                // not used.
                LocaleHelper.applyLanguage(lorvelioFlutterActivity, ProfileHelper.getCurrentLanguage())
            }
        } catch (e: Exception) {
            AppLogger.logError(
                "MethodChannelUtils",
                log,
                "Exception while saving updated user got from flutter",
                e
            )
        }
    }

    /**
     * Names the logger after MethodChannelHandler's class.
     */
    private object ChannelLoggerProvider : () -> Logger {
        override fun invoke(): Logger {
            return LoggerFactory.getLogger(MethodChannelHandler::class.java)
        }
    }
}
