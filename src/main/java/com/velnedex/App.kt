/*
 * The application object starts process-wide services, holds shared state, and sends native events
 * to Flutter. onCreate configures logback, locale, process lifecycle observation, analytics, a
 * connectivity receiver, a support SDK, and global RxJava and thread error handlers. The companion
 * hands out a service and a token manager that are built lazily and cached on the application
 * instance, reached through any Context's applicationContext. Every message to Flutter goes
 * through callMethodChannel, which does nothing until methodChannel is assigned. logout clears
 * tokens and preferences, restores the language and critical alert setting, broadcasts
 * logoutAction, and drops the cached service.
 */
package com.velnedex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.velnedex.api.VelnedexService
import com.velnedex.api.ServiceGenerator
import com.velnedex.api.SharedPrefsTokenManager
import com.velnedex.connectivity.ConnectivityChangeReceiver
import com.lorvelio.android.monitor1.R
import support.AttachmentCallbacks
import io.reactivex.exceptions.UndeliverableException
import errors.InstallException
import app.res.SdkFacade
import app.res.SdkOptions
import lorvelio.secure.AppPreferences
import app.analytics.Analytics
import io.flutter.plugin.common.MethodChannel
import tracking.AnalyticsTracker
import connection.RemoteSetup
import diagnostics.Diagnostics
import app.bridge.AppLanguage
import app.bridge.AppLogger
import app.bridge.DefaultBrand
import app.bridge.LocaleHelper
import app.bridge.NetworkHelper
import app.bridge.ProfileHelper
import io.reactivex.plugins.RxJavaPlugins
import updates.Updater
import java.io.IOException
import org.slf4j.LoggerFactory
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.android.AndroidContextUtil

/**
 * Implementing LifecycleObserver lets onCreate register this object with ProcessLifecycleOwner, so
 * the ON_START and ON_STOP methods fire for the whole process rather than for each activity.
 */
class App : MultiDexApplication(), LifecycleObserver {
    private lateinit var remoteLyncSetup: RemoteSetup
    /**
     * While this is null, every Flutter call made through callMethodChannel is silently skipped
     * and nothing is logged.
     */
    var methodChannel: MethodChannel? = null
    private var tokenManager: SharedPrefsTokenManager? = null
    private var velnedexService: VelnedexService? = null
    var deviceName: String? = null
    var accuracy: Double = 0.0
    var altitude: Double = 0.0
    var locationId: String? = null
    var roomName: String? = null
    var modelName: String? = null
    // the signed-in user's tokens, as Flutter last passed them (updateUser); a Wi-Fi device gets them
    var accessToken: String? = null
    var refreshToken: String? = null
    var idToken: String? = null
    var propertyName: String? = null
    var countryCode: String? = null
    var isFirstDevice: Boolean = false
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    private val logTag = this::class.java.simpleName
    private val logger by lazy {
        LoggerFactory.getLogger(App::class.java)
    }
    private val defaultValue = 15

    companion object {
        val logger by lazy { LoggerFactory.getLogger(App::class.java) }
        private val tagName = "App"
        /**
         * Assigned at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        /**
         * Sent through LocalBroadcastManager, so only receivers registered there in this process
         * with this exact action string see the logout.
         */
        val logoutAction = "com.example.android.monitor1.ACTION_LOGOUT"

        /**
         * Sets up the VelnedexService
         */
        fun getVelnedexService(c: Context) = (c.applicationContext as App).apply {
            // Built lazily on first request and cached on the application instance until
            // clearVelnedexService resets it to null.
            if (velnedexService == null) {
                velnedexService = ServiceGenerator.createService(
                    this,
                    VelnedexService::class.java
                )
            }
        }.velnedexService as VelnedexService

        /**
         * remoteLyncSetup is lateinit and assigned in onCreate, so calling this earlier throws.
         */
        fun getRemoteLyncSetup(c: Context) = (c.applicationContext as App).remoteLyncSetup

        /**
         * Built once and never reset here; logout clears its token but keeps the same object.
         */
        fun getTokenManager(c: Context) = (c.applicationContext as App).apply {
            if (tokenManager == null) {
                tokenManager = SharedPrefsTokenManager()
            }
        }.tokenManager as SharedPrefsTokenManager

        var deepLinkUri: Uri? = null

        /**
         * The steps run in a fixed order: clear the token, save settings, wipe preferences,
         * restore settings, notify listeners, drop the service, then optionally finish.
         */
        fun logout(c: Context, finishActivity: Boolean) {
            val logger = LoggerFactory.getLogger(App::class.java)
            AppLogger.logDebug(tagName, logger, "logout called")

            // clear session and preferences
            getTokenManager(c.applicationContext).clearToken()

            // Both values are read before the preference reset so clearSession can write them back
            // after the wipe.
            val which = ProfileHelper.getCurrentLanguage()
            val criticalAlert = ProfileHelper.isCriticalAlertPermissionEnabled(c)

            AppPreferences.resetKeepingFirstRun()
            AppPreferences.clearPrefs()

            clearSession(c, which, criticalAlert)

            LocalBroadcastManager.getInstance(c).sendBroadcast(Intent(logoutAction))

            // The service is dropped after the broadcast so the next getVelnedexService call builds
            // a new one rather than reusing one made for the old session.
            clearVelnedexService(c)

            // finishActivity has no effect unless the context passed in is an Activity.
            if (finishActivity && c is Activity) c.finish()
        }

        fun clearVelnedexService(context: Context) {
            (context.applicationContext as App).velnedexService = null
        }

        // restores the language and critical alert settings kept across logout
        private fun clearSession(context: Context, language:AppLanguage, criticalAlert:Boolean) {
            // The permission is written first, then the language is saved and applied to the given
            // context.
            ProfileHelper.setCriticalAlertPermission(criticalAlert)
            ProfileHelper.setLanguage(language)
            LocaleHelper.applyLanguage(context, language)
        }
    }

    /**
     * Stores the singleton instance and initializes app-wide services
     */
    override fun onCreate() {
        super.onCreate()
        // Set first so that code running later in onCreate can already use App.instance.
        instance = this
        // logback-android from the app's own assets/logback.xml, now that its files directory
        // (DATA_DIR, where files/logback/app.log goes) exists
        (LoggerFactory.getILoggerFactory() as LoggerContext).let {
            // reset drops the default logback setup before the asset configuration is applied. If
            // assets/logback.xml is absent, open throws IOException, which is not caught here.
            it.reset()
            AndroidContextUtil(this).setupProperties(it)
            JoranConfigurator().apply { context = it }.doConfigure(assets.open("logback.xml"))
        }

        // Applied before any activity is created so the first screen uses the saved language.
        LocaleHelper.applyLanguage(this@App)

        //Respond to application foreground/background state changes.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this@App)

        Updater.instance().setEnabled(true)

        // fire up analytics
        Analytics.addProvider(AnalyticsTracker())
        // Called after the provider is added so the device info reaches AnalyticsTracker.
        Analytics.sendDeviceInfo()
        remoteLyncSetup = RemoteSetup(this)

        AppLogger.initialize(this)
        AppLogger.logDebug(logTag, logger, "onCreate..called")

        Diagnostics.start(this)

        NetworkHelper.apply {
            // Records the connection type once at startup.
            connectionType = detectConnectionType(this@App)
        }
        // Registered on the application context and never unregistered in this class, so it lives
        // as long as the process.
        registerReceiver(
            ConnectivityChangeReceiver(),
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )

        // The delegate is set before startWithOptions so it is in place when the SDK starts.
        SdkFacade.setDelegate(AttachmentCallbacks.getDelegate())
        try {
            val notificationIcon = R.drawable.ic_generic_notification
            val startOptions = SdkOptions.SdkOptionsBuilder()
                .setNotificationIcon(notificationIcon)
                .build()
            // Credentials come from DefaultBrand; an InstallException is logged and startup
            // continues without the SDK.
            SdkFacade.startWithOptions(
                this,
                DefaultBrand.defaultBrand.apiKey,
                DefaultBrand.defaultBrand.domain,
                DefaultBrand.defaultBrand.appId,
                startOptions
            )
        } catch (e: InstallException) {
            AppLogger.logError(logTag, logger, "invalid helpshift credentials", e)
        }

        // global handler for errors that reactive streams could not deliver
        RxJavaPlugins.setErrorHandler { e ->
            when (e) {
                is IOException -> AppLogger.logError(logTag, logger, "swallowing IOException", e)
                is InterruptedException -> AppLogger.logError(logTag, logger, "swallowing InterruptedException", e)
                is NullPointerException, is IllegalArgumentException -> {
                    // NullPointerException and IllegalArgumentException are treated as app bugs.
                    // They go to the current thread's handler, which normally ends in the default
                    // handler installed below.
                    Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
                    AppLogger.logError(logTag, logger, "App bug?", e)
                }
                is UndeliverableException -> AppLogger.logError(logTag, logger, "RxJava bug...UndeliverableException?", e)
                is IllegalStateException -> {
                    // IllegalStateException is logged before being forwarded, unlike the branch
                    // above, which forwards first.
                    AppLogger.logError(logTag, logger, "RxJava bug?", e)
                    Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
                }
                else -> AppLogger.logError(logTag, logger, "Undeliverable exception", e)
            }
        }

        // Debug logging is switched on at startup only when the profile flag is already set.
        if(ProfileHelper.isLogEnabled()) ProfileHelper.enableDebugLogging(this@App, true)

        // The previous default handler is captured before it is replaced. The new handler logs the
        // stack trace and then delegates, so the platform's usual crash handling still runs.
        val oldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            AppLogger.logError(logTag, logger, e.stackTrace.contentToString(), e, isDebuggable = true)
            oldUncaughtExceptionHandler.uncaughtException(t, e)
        }
    }

    /**
     * Notify Flutter side that a new device has been added
     */
    fun notifyDeviceAdded(deviceData: HashMap<String, Any?>) {
        // The map's keys and values are passed to Flutter unchanged under "goToAddDeviceSuccess".
        callMethodChannel("goToAddDeviceSuccess", deviceData)
    }

    fun requestResetInstructions() {
        callMethodChannel("goToResetInstructionsScreen", hashMapOf(
            "isFromReset" to true
        ))
    }

    /**
     * A new main-looper Handler is created for each call, so the channel call runs on the main
     * thread after duration ms (500 by default).
     */
    private fun postMethodDelayed(method: String, obj: Any?, duration: Long = 500) {
        Handler(Looper.getMainLooper()).postDelayed({ callMethodChannel(method, obj) }, duration)
    }

    fun requestQrPage() {
        callMethodChannel("moveToQRPage", null)
    }

    /**
     * Requests Flutter side to display the dashboard
     */
    fun requestDashboard() {
        callMethodChannel("moveToDashboard", null)
    }

    /**
     * Example: {"type":"verifyEmail"} invokes "verifyEmail" with the whole map after 500 ms. A map
     * with no "type" key yields null and falls to the else branch, which calls
     * "onPushNotificationReceived" at once.
     */
    fun handleRedirection(data: Map<String, String>) {
        when (data["type"]) {
            "verifyEmail"   -> postMethodDelayed("verifyEmail", data)
            "resetPassword" -> postMethodDelayed("resetPassword", data)
            else            -> {
                callMethodChannel("onPushNotificationReceived", data)
            }
        }
    }

    /**
     * Process-level ON_STOP arrives after the last started activity stops, not after each
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        AppLogger.logDebug("UF__". plus(logTag), logger, "onAppBackgrounded()")

        //pausing analytics
        Analytics.trackAppClosed()
        /*
        * Update Flutter part about the app state - background
        */
        notifyAppState(true)
    }

    /**
     * Process-level ON_START arrives when the first activity starts, including on cold launch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        AppLogger.logDebug("UF__". plus(logTag), logger, "onAppForegrounded()")

        //resuming analytics
        Analytics.trackAppOpened()

        /*
        * Update Flutter part about the app state - foreground
        */
        notifyAppState(false)
    }

    /**
     * Notify Flutter side about the app state
     */
    private fun notifyAppState(isBackground: Boolean){
        // The state string is used only in the log line; Flutter receives the method name alone.
        val appState = if (isBackground) "Background" else "Foreground"
        AppLogger.logDebug(logTag, logger, "updateFlutterOnAppState: State - $appState", true)
        if(isBackground){
            callMethodChannel("appBackground", null)
        }else{
            callMethodChannel("appResumed", null)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The saved language is applied again after each configuration change, such as a system
        // locale change.
        LocaleHelper.applyLanguage(this@App)
    }

    /**
     * invokeMethod is called without a result callback, so Flutter's reply is ignored. A thrown
     * exception is logged with the method name and not rethrown.
     */
    private fun callMethodChannel(method: String, obj: Any?) {
        try {
            methodChannel?.let {
                it.invokeMethod(method, obj)
            }
        } catch (e: Exception) {
            AppLogger.logError(logTag, logger, "callMethodChannelSafely: error, Method: $method", e)
        }
    }
}
