/*
 * Contract each analytics sink implements to receive events and device-info pairs.
 */
package app.analytics

interface AnalyticsProvider {
    fun trackEvent(event: String, params: HashMap<String, Any>?)
    fun setDeviceInfo(key: String, value: String)
}
