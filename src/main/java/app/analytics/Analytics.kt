/*
 * Fans analytics events out to every registered AnalyticsProvider and keeps simple per-event
 * timers. Each track method builds a parameter map from ParamKey and EventName values and hands it
 * to sendEvent. sendEvent adds a formatted timestamp and calls trackEvent on each provider;
 * broadcastEvent instead sends an empty map with no timestamp. Timers are separate from sending:
 * startTimer records a Date, getElapsedTime reads it, and stopTimer reads it and then clears it.
 */
package app.analytics

import app.bridge.NetworkHelper
import app.bridge.TimeZoneUtils
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Analytics {
    val TAG: String = Analytics::class.java.getName()
    private val logger: Logger = LoggerFactory.getLogger("Analytics")
    /**
     * Keyed by the provider's runtime class name, so at most one provider per class is kept;
     * HashMap order is unspecified, so providers are called in no fixed order.
     */
    private var providers = HashMap<String, AnalyticsProvider>()

    /**
     * Start time of each running timer by event name; starting a name again replaces the earlier
     * start.
     */
    private var eventStartTimes = HashMap<String, java.util.Date>()

    fun sendDeviceInfo() {
        for((_ , v) in providers) {
            // Only providers added before this call receive the device info.
            v.setDeviceInfo(ParamKey.SENDER_OS.value, Platform.ANDROID.value)
        }

    }

    fun addProvider(provider: AnalyticsProvider) {
        // A second instance of an already registered class is ignored and the first one stays.
        if(!providers.containsKey(provider.javaClass.name)) {
            providers[provider.javaClass.name] = provider
        }

    }

    fun trackAppClosed() {
        broadcastEvent(EventName.APP_CLOSED.value)
    }

    fun trackAppOpened() {
        broadcastEvent(EventName.APP_OPENED.value)
    }

    /**
     * Milliseconds since startTimer for this name, e.g. started at 1000 and read at 1250 gives
     * 250; null if no timer runs, and the timer keeps running.
     */
    fun getElapsedTime(event: String): Long? {
        if(!eventStartTimes.containsKey(event)) {
            return null
        }

        val startDate = eventStartTimes[event]
        val now = Date()
        return startDate?.let { now.time - it.time }
    }

    fun trackNetworkOperation(apiName: String?,
                              url: String,
                              responseCode: Int?,
                              status: String,
                              errorMessage: String?,
                              duration: Long,
                              httpMethod: String?) {
        val event = EventName.NETWORK_OPERATION.value

        val params = hashMapOf<String, Any>(
            ParamKey.URL.value to url,
            ParamKey.NETWORK_TYPE.value to NetworkHelper.connectionType,
            ParamKey.STATUS.value to status,
            ParamKey.DURATION.value to duration)

        // Optional values are added only when non-null, so providers see a missing key rather than
        // a null value.
        apiName?.let { params[ParamKey.API_NAME.value] = it }
        responseCode?.let { params[ParamKey.RESPONSE_CODE.value] = it }
        errorMessage?.let { params[ParamKey.ERROR_MESSAGE.value] = it }
        httpMethod?.let { params[ParamKey.HTTP_METHOD.value] = it }

        sendEvent(event, params)
    }

    fun trackScreenClosed(screenName: String) {
        val event = EventName.SCREEN_CLOSED.value
        sendEvent(event, hashMapOf(ParamKey.SCREEN_NAME.value to screenName))
    }

    fun trackScreenLoaded(screenName: String, javaClass: Class<Any>) {
        val event = EventName.SCREEN_LOADED.value
        sendEvent(event, hashMapOf(ParamKey.SCREEN_NAME.value to screenName))
        // A loaded screen produces two events: SCREEN_LOADED, then a screen_view with the class's
        // simple name.
        trackScreenView(screenName, javaClass)
    }

    fun trackScreenOpened(screenName: String) {
        val event = EventName.SCREEN_OPENED.value
        sendEvent(event, hashMapOf(ParamKey.SCREEN_NAME.value to screenName))
    }

    private fun trackScreenView(screenName: String, classFile: Class<Any>) {
        val event = "screen_view"
        sendEvent(event, hashMapOf<String, Any>("screen_name" to screenName, "screen_class" to classFile.simpleName))
    }

    fun broadcastEvent(event: String) {
        for((_, v) in providers) {
            // Each provider gets its own empty map and no timestamp.
            v.trackEvent(event, hashMapOf<String, Any>())
        }
    }

    fun sendEvent(event: String, params: HashMap<String, Any>?) {
        for((_, v) in providers) {
            // The caller's map is changed in place and the same instance goes to every provider,
            // with the timestamp rewritten before each call; with null params no timestamp is set
            // and providers receive null.
            params?.put(ParamKey.DATE_TIME_STAMP.value, TimeZoneUtils.getFormattedTimestamp())
            v.trackEvent(event, params)
        }
    }

    fun startTimer(event: String?) {
        // A null name is ignored.
        event?.let {
            eventStartTimes[event] = Date()
        }
    }

    fun stopTimer(event: String): Long? {
        val milliseconds = getElapsedTime(event)
        // Removing after reading means a second stopTimer for the same name returns null.
        eventStartTimes.remove(event)
        return milliseconds
    }


    fun trackControlEvent(screenName: String, // Required: Name of the screen or context (e.g., "LoginScreen")
                          controlType: String? = null, // Optional: Type of control (e.g., "Button", "Slider")
                          controlName: String? = null, // Optional: Identifier for the control (e.g., "PlaySFX", "ResetButton")
                          controlAction: String? = null, // Optional: User action (e.g., "Tap", "Swipe", "Drag")
                          controlValue: String? = null, // Optional: Current value of the control (e.g., "0.5", "ON")
                          controlState: String? = null, // Optional: State of the control (e.g., "ON", "OFF")
                          selectedDevice: String? = null // Optional: Currently selected device (e.g., "RemoteA", null)
    ) {
        val event = EventName.UI_OPERATION.value

        // Only the screen name is required; each control field is added only when it is given.
        val params = hashMapOf<String, Any>(
            ParamKey.SCREEN_NAME.value to screenName
        )

        controlType?.let { params[ParamKey.CONTROL_TYPE.value] = it }
        controlName?.let { params[ParamKey.CONTROL_NAME.value] = it }
        controlAction?.let { params[ParamKey.CONTROL_ACTION.value] = it }
        controlValue?.let { params[ParamKey.CONTROL_VALUE.value] = it }
        controlState?.let { params[ParamKey.CONTROL_STATE.value] = it }
        selectedDevice?.let { params[ParamKey.SELECTED_DEVICE.value] = it }

        sendEvent(event, params)
    }

}
