package tracking

import app.analytics.AnalyticsProvider
import org.slf4j.LoggerFactory

/**
 * The app's analytics provider: writes each event, with its parameters and the device info set on
 * it, to the "Analytics" log.
 */
class AnalyticsTracker : AnalyticsProvider {
    private val logger = LoggerFactory.getLogger("Analytics")
    private val deviceInfo = HashMap<String, String>()

    override fun trackEvent(event: String, params: HashMap<String, Any>?) {
        // Params may be null and then log as "null"; device info holds whatever was set so far.
        logger.info("event: $event params: $params device: $deviceInfo")
    }

    override fun setDeviceInfo(key: String, value: String) {
        // A repeated key replaces its earlier value.
        deviceInfo[key] = value
    }
}
