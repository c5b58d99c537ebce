/*
 * Receives Firebase Cloud Messaging messages and sends each down at most one route, checked in
 * this order. Messages whose origin is helpshift go to SdkFacade. Data-only silent pushes are
 * rebroadcast in-process as ACTION_SILENT_NOTIFICATION_UPDATES. Other data-only messages that
 * carry a body become a notification through NotificationHelper. Messages with a notification
 * payload are only logged.
 */
package com.velnedex.notification

import android.content.Intent
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.bridge.AppLogger
import app.bridge.ProfileHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.slf4j.LoggerFactory
import app.res.SdkFacade

class FcmListenerService : FirebaseMessagingService() {
    private val tag: String = "FCM"

    private val logger by lazy {
        LoggerFactory.getLogger(FcmListenerService::class.java)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val map = remoteMessage.data
        // Wraps the data map so it can be logged and so the nested "data" string can be read
        // below.
        val obj = JSONObject(map)
        AppLogger.logDebug(tag, logger, "onMessageReceived..."+obj)
        val origin = remoteMessage.data["origin"] as String?;
        if (origin != null && origin == "helpshift") {
            SdkFacade.initialize(this, remoteMessage.data)
            return
        }
        if (remoteMessage.notification == null) {
            val silent = remoteMessage.data["notifyType"] == "silent-push"
            if (silent) {
                // A silent push without data is read as an empty object.
                val data = obj.optString("data").ifEmpty { "{}" }
                data.let {
                    // A data string that is not valid JSON makes JSONObject throw here.
                    val dataJson = JSONObject(it)
                    var eventGroupName = dataJson.optString("eventGroupName")
                    // Falls back to the top-level type when the nested object has none; type stays
                    // null if neither has one.
                    val type = dataJson.optString("type" , remoteMessage.data["type"] as String?)
                    // Runs before the group name is rewritten, so only a profile_change with no
                    // eventGroupName in its data toggles logging; a missing LogEnabled reads as
                    // false.
                    if(TextUtils.isEmpty(eventGroupName) && type == "profile_change")
                    {
                        ProfileHelper.setLogEnabled(this, dataJson.optBoolean("LogEnabled"))
                    }
                    if(type == "user_consent" || type == "profile_change"){
                        eventGroupName = "user_ext"
                    }
                    val intent = Intent("ACTION_SILENT_NOTIFICATION_UPDATES")
                    intent.putExtra("eventGroupName", eventGroupName)
                    intent.putExtra("locId", dataJson.optString("locId"))
                    intent.putExtra("eventId", dataJson.optString("eventId"))
                    intent.putExtra("data", dataJson.toString())
                    intent.putExtra("type", type)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

                    return
                }
            }
            // A data-only message that is neither silent nor carries a body shows nothing.
            if (remoteMessage.data.containsKey("body")) {
                val body = remoteMessage.data["body"] as String
                var locId = remoteMessage.data["locId"] as String?
                val type = remoteMessage.data["type"] as String?
                val deeplink = remoteMessage.data["data"] as String?
                val title = remoteMessage.data["title"]?.toString() ?: ""
                val deviceId = remoteMessage.data["deviceId"] as String?
                if (locId == null) {
                    val data = obj.optString("data")
                    if (data != null && data.length > 0) {
                        val dataObj = JSONObject(data)
                        locId = dataObj.optString("locId")
                    }
                    if(locId == null || locId.isEmpty()) {
                        locId = null
                    }
                }
                AppLogger.logDebug(tag, logger, "onMessageReceived... send notification called")
                // The event id is passed only when both eventId and a locId exist; otherwise the
                // call uses named arguments and deviceId goes in as extra.
                if (remoteMessage.data.containsKey("eventId") && locId != null) {
                    val eventId = remoteMessage.data["eventId"] as String
                    NotificationHelper.getInstance(this@FcmListenerService)
                            .showNotification(body, deeplink, locId, eventId, type, title,deviceId)
                } else {
                    NotificationHelper.getInstance(this@FcmListenerService)
                            .showNotification(body ,deeplink, locId, type = type, title = title, extra = deviceId)
                }
            }
        }
    }
    override fun onNewToken(token: String) {
        "onNewToken...:$token"
    }

    companion object

}
