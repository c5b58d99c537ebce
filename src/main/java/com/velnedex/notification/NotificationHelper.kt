/*
 * Builds and posts Android notifications for incoming push messages, and manages notification
 * channels keyed by the profile's ringtone and vibration settings. One helper per process is kept
 * by getInstance on the application context, and on Android O and later construction creates the
 * sound channel at once. showNotification sorts the message into a NotificationType from its text
 * and type field, builds a payload and a PendingIntent to the activity, and picks the icon and
 * sound. It then makes sure the channel exists and posts with an id taken from the event id, the
 * notif id or the type. The id from buildSoundChannelId is used both to create the channel and to
 * build the notification, so the builder always targets a channel that was just checked or
 * created; if posting throws SecurityException, it retries on the default channel.
 */
package com.velnedex.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.velnedex.view.LorvelioFlutterActivity
import com.lorvelio.android.monitor1.R
import java.util.regex.Pattern
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import uh.NotificationType
import app.bridge.AppLogger
import app.bridge.canOpenUri
import app.bridge.ProfileHelper

class NotificationHelper(val appContext: Context) {

    /**
     * Resolved on first use rather than at construction; the notificationManager getter below
     * reads it.
     */
    private val notificationManagerLazy = lazy {
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val notificationManager: NotificationManager
        get() = notificationManagerLazy.value

    /**
     * On O and later a channel must exist before posting, so the channel for the current ringtone
     * and vibrate setting is created as soon as the helper is made.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
    }

    companion object {
        private val tag: String = "NotificationHelper"

        private val loggerLazy: Lazy<Logger> = lazy {
            LoggerFactory.getLogger(NotificationHelper::class.java)
        }

        /**
         * getInstance stores a helper built from c.applicationContext, so the held context is the
         * application's rather than an activity's.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: NotificationHelper? = null

        private val logger: Logger
            get() = loggerLazy.value

        /**
         * The first call creates the helper from c's application context; later calls return the
         * stored one and ignore c.
         */
        fun getInstance(c: Context): NotificationHelper {
            if (instance == null) {
                instance = NotificationHelper(c.applicationContext)
                AppLogger.logDebug(tag, logger, "new NotificationHelper instance $instance")
            } else {
                AppLogger.logDebug(tag, logger, "reusing NotificationHelper instance $instance")
            }

            return instance as NotificationHelper
        }

        /**
         * Sentinel for showNotification: an eventId or notifId equal to "0" counts as absent, so
         * the next id source is used.
         */
        const val noEventId: String = "0"
        /**
         * Id of the fallback channel; ids from buildSoundChannelId always carry a "&vibrate="
         * suffix, so they never equal this one.
         */
        private val defaultChannelId: String = "default"
    }

    /**
     * Fallback channel without a custom sound, created only from showNotification's
     * SecurityException path.
     */
    fun createDefaultChannel() {
        val channel = NotificationChannel(defaultChannelId, appContext.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableLights(true)
        channel.setBypassDnd(true)
        try {
            // An existing channel keeps its first settings, so the channel is created only when no
            // channel with this id exists.
            if (notificationManager.getNotificationChannel(defaultChannelId) == null) {
                notificationManager.createNotificationChannel(channel)
                AppLogger.logDebug(tag, logger, "creating default channel")
            }
        } catch (e: RemoteException) {
            // adb logcat  | grep "E notificationmanager"
            AppLogger.logError(tag, logger, "unable create notification channel", e)
        }
    }

    /**
     * The default argument calls buildSoundChannelId, so a change of ringtone or vibrate setting
     * gives a new id and so a new channel, because a channel's sound and vibration can't be
     * changed after it is created.
     */
    fun createChannel(channelID:String = buildSoundChannelId())
    {
        val pushRingtone : String? = ProfileHelper.getProfilePushRingtone(appContext)
        val isVibrateEnabled= ProfileHelper.isVibrateEnabled(appContext)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // With no ringtone preference stored, the system default notification sound is used.
        val soundUri: Uri = if(pushRingtone==null) defaultSoundUri else Uri.parse(pushRingtone)

        val channel = NotificationChannel(channelID,appContext.getString(R.string.app_name),NotificationManager.IMPORTANCE_HIGH)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(isVibrateEnabled)

        // setSound is called only when the URI can be opened or is the default one; for an
        // unreadable custom ringtone the channel is left without an explicit sound.
        if(canOpenUri(appContext, soundUri) || soundUri == defaultSoundUri) {

            AppLogger.logDebug(tag, logger, "Setting Sound ${soundUri}", true)

            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            channel.setSound(soundUri, audioAttributes)
        }
        try {
            if (notificationManager.getNotificationChannel(channelID) == null) {

                AppLogger.logDebug(tag, logger, "creating channel....${"ID:"+channel.id}")

                notificationManager.createNotificationChannel(channel)
            }
        } catch (e: RemoteException) {
            // adb logcat  | grep "E notificationmanager"
            AppLogger.logError(tag, logger, "unable create notification channel", e)
        }
    }

    /**
     * Gives "default&vibrate=<flag>" when there is no ringtone, it can't be opened, or
     * RingtoneManager returns no Ringtone; otherwise it gives the ringtone title plus the flag,
     * e.g. a ringtone titled "Chime" with vibration off gives "Chime&vibrate=false".
     */
    fun buildSoundChannelId() :String {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val isVibrateEnabled= ProfileHelper.isVibrateEnabled(appContext)
        // This local shadows the companion field of the same name, which is reached here through
        // the qualified name.
        val defaultChannelId: String=NotificationHelper.defaultChannelId+"&vibrate="+isVibrateEnabled
        val pushRingtone : String? = ProfileHelper.getProfilePushRingtone(appContext)
        if (pushRingtone == null)
            return defaultChannelId

        val soundUri: Uri =Uri.parse(pushRingtone)
        if(canOpenUri(appContext, soundUri) || soundUri == defaultSoundUri)
        {
            val ringtone: Ringtone? = RingtoneManager.getRingtone(appContext, soundUri)
            ringtone?.let {
                it.streamType = AudioManager.STREAM_ALARM
                return "${it.getTitle(appContext)}&vibrate=${isVibrateEnabled}"
            }
        }
        return defaultChannelId

    }

    /**
     * Settings.Global.getInt without a default throws SettingNotFoundException when "zen_mode" is
     * missing; it is read only for ALARM. Returns the posted notification, or null when no user is
     * signed in.
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun showNotification(msg: String, payload: String? = null, notifId: String?, eventId: String = "0", type: String?, title: String?, extra: String?, isGeo: Boolean = false): Notification? {
        // notifications with same type are overwritten
        if(!ProfileHelper.hasProfileEmail(appContext))
        {
            // Without a profile email nothing is posted, and the caller gets null.
            AppLogger.logDebug("Notification", logger, "User Not logged In, Notification not shown", true)
            return null
        }
        // Matches "invited" as a whole word anywhere in the text, e.g. "You were invited" but not
        // "uninvited".
        val inviteNotificationPattern= Pattern.compile("\\binvited\\b.*?")
        // The first matching branch wins, so order matters: text "Battery low, contact lost" gives
        // BATTERY_LOW. Text checks are case-sensitive except the smoke prefix, and with no match
        // the type stays GENERIC.
        var notificationType: NotificationType = NotificationType.GENERIC
        // A geo notification is GEO whatever its text or type.
        if (isGeo){
            notificationType = NotificationType.GEO
        } else if (msg.contains("Motion detected")){
            notificationType= NotificationType.MOTION
        }else if (msg.contains("Battery low") || type=="battery_low" || type=="reminder_battery_low"){
            notificationType= NotificationType.BATTERY_LOW
        }else if (msg.contains("Battery charged") || type=="battery_charged_notification_only"){
            notificationType= NotificationType.BATTERY_CHARGED
        }else if (msg.contains("Battery charging") || type=="battery_charging_notification_only"){
            notificationType= NotificationType.BATTERY_CHARGING
        }else if (msg.contains("Contact lost") || type == "contact_lost" || type == "contact_lost_monitor" || type == "contact_lost_hub" || type == "contact_lost_detector" || type == "contact_lost_wifidetector" || type == "contact_lost_wifiiaqdetector" || type == "contact_lost_smokedetector" || type == "contact_lost_smokeiaqdetector" || type == "contact_lost_cowifidetector" || type == "contact_lost_waterleakdetector" || type == "reminder_contact_lost_wifidetector" || type == "reminder_contact_lost_smokedetector" || type == "reminder_contact_lost_wifiiaqdetector" || type == "reminder_contact_lost_smokeiaqdetector" || type == "reminder_contact_lost_cowifidetector"){
            notificationType = NotificationType.CONTACT_LOST

        }else if (msg.contains("Contact restored") || type == "contact_restored" || type == "contact_restored_camera" || type == "contact_restored_monitor" || type == "contact_restored_hub" || type == "contact_restored_detector" || type == "contact_restored_wifidetector" || type == "contact_restored_wifiiaqdetector" || type == "contact_restored_waterleakdetector" || type == "contact_restored_smokedetector" || type == "contact_restored_smokeiaqdetector" || type == "contact_restored_cowifidetector") {
            notificationType = NotificationType.CONTACT_RESTORED
        }else if (msg.startsWith("smoke",true)|| msg.contains("Carbon") || type=="smoke" || type=="reminder_smoke" || type=="co" || type=="reminder_co" || type=="hardwire_smoke" || type=="reminder_hardwire_smoke" || type=="hardwire_co" || type=="reminder_hardwire_co"){
            notificationType= NotificationType.ALARM
        }else if (inviteNotificationPattern.matcher(msg).find() || type == "invite")
        {
            notificationType= NotificationType.INVITATION
        }else if (type == "user_consent"){
            notificationType= NotificationType.CAMPAIGN
        } else if (type == "iaq_calibration_complete"){
            notificationType= NotificationType.IAQ_CALIBRATION_COMPLETE
        }else if (type == "iaq_calibration_begin"){
            notificationType= NotificationType.IAQ_CALIBRATION_BEGIN
        }else if (type == "iaq_tvoc_improved"){
            notificationType= NotificationType.IAQ_TVOC_IMPROVED
        }else if (type == "iaq_tvoc_very_bad"){
            notificationType= NotificationType.IAQ_TVOC_VERYBAD
        } else if (type == "iaq_temperature_very_bad"){
            notificationType= NotificationType.IAQ_TEMPERATURE_VERYBAD
        } else if (type == "iaq_humidity_improved"){
            notificationType= NotificationType.IAQ_HUMIDITY_IMPROVED
        } else if (type == "iaq_humidity_very_bad"){
            notificationType= NotificationType.IAQ_HUMIDITY_VERYBAD
        } else if (type == "iaq_temperature_improved"){
            notificationType= NotificationType.IAQ_TEMPERATURE_IMPROVED
        } else if (msg.contains("Water") || type=="water_leak"){
            notificationType= NotificationType.WATER_LEAK
        } else if (msg.contains("Low Temperature") || type=="freeze"){
            notificationType= NotificationType.FREEZE
        } else if (msg.contains("Rapid Temperature Change") || type=="rapid_temp_change"){
            notificationType= NotificationType.RAPID_TEMP_CHANGE
        } else if (type == "multi_login"){
            notificationType= NotificationType.MULTI_LOGIN
        }else if (type == "weekly_report"){
            notificationType= NotificationType.WEEKLY_REPORT
        }else if (type == "mold_risk"){
            notificationType= NotificationType.MOLD_RISK
        }

        //construct a payload from the type field when the notification has no payload
        val finalPayload=
                if(payload.isNullOrEmpty() && type != null) {
                    // With no payload but a type, the payload becomes a JSON object holding only
                    // the type, e.g. type "freeze" gives {"type":"freeze"}; if building it throws,
                    // the original payload is kept.
                    try {
                        val payloadJson = JSONObject()          //create a new json object
                        payloadJson.put("type", type)           //put the value from notification type field into the payload json
                        payloadJson.toString()
                    } catch (e: Exception) {
                        payload
                    }
                }else{
                    payload
                }

        // Create an explicit intent for an Activity in your app
        val notificationIntent = Intent(appContext, LorvelioFlutterActivity::class.java)
        // SINGLE_TOP hands the intent to an instance already on top instead of stacking a new one.
        notificationIntent.flags =Intent.FLAG_ACTIVITY_SINGLE_TOP
        notificationIntent.putExtra("isFromNotification", true)
        notificationIntent.putExtra("payload", finalPayload) //always add payload here right before PendingIntent
        // On M and later the request code is the current time cut to an Int, so each notification
        // usually gets its own PendingIntent; below M code 0 is shared, so FLAG_UPDATE_CURRENT
        // replaces the extras of the earlier pending intent with the latest payload.
        val resultPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PendingIntent.getActivity(appContext,
                    System.currentTimeMillis().toInt(), notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(appContext, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Alert icon for MOTION and ALARM, warning icon for CONTACT_LOST, BATTERY_LOW and
        // OTHER_WARNING, generic for the rest.
        val smallIcon = when (notificationType) {
            NotificationType.MOTION, NotificationType.ALARM-> R.drawable.ic_alert_notification
            NotificationType.CONTACT_LOST, NotificationType.BATTERY_LOW,NotificationType.OTHER_WARNING-> R.drawable.ic_warning_notification
            else -> R.drawable.ic_generic_notification
        }

        // Uses the stored ringtone if it can be opened, else the default sound; on O and later the
        // channel's sound applies rather than this one.
        val soundUri:Uri
        val pushRingtone : String? = ProfileHelper.getProfilePushRingtone(appContext)
        if (pushRingtone != null) {
            var tempSoundUri: Uri = Uri.parse(pushRingtone)
            if(canOpenUri(appContext, tempSoundUri))  {
                tempSoundUri = Uri.parse(pushRingtone)
            } else{
                tempSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            }
            soundUri = tempSoundUri
        }else{
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }

        AppLogger.logDebug("Notification URI", logger, "ringtoneURI:${soundUri}");

        // The same id goes to createChannel and the builder, so the notification refers to a
        // channel that exists.
        val channelId= buildSoundChannelId()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(channelId)
        }

        // A null or empty title falls back to the app name.
        val notificationBuilder = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title.let{ if(it.isNullOrEmpty()) appContext.getString(R.string.app_name) else it })
                .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true)
        var notificationId = 0;
        // Add as notification

        if( notificationType == NotificationType.ALARM) {
            //Android M onwards manually override to maximum volume if phone is in dnd mode
            var zenMode : Int = Settings.Global.getInt(appContext.contentResolver, "zen_mode");
            // Only for ALARM on M and later, when DND is active (zen_mode above 0) and the app has
            // policy access: raises category and priority, sets the ringer mode to normal and the
            // music stream to its maximum.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    zenMode > 0 && notificationManager.isNotificationPolicyAccessGranted) {
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX);
                val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*2.0f).toInt(), 0);
                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
            }
        }

        // Lights are always requested; default vibration only when the profile enables it.
        if(ProfileHelper.isVibrateEnabled(appContext))
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        else
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)


        notificationBuilder.setContentText(msg)
                .setTicker(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(resultPendingIntent)

        // The id comes from eventId, then notifId, then the type ordinal: with both ids "0" and
        // type MOTION it is MOTION.ordinal. A null notifId is not "0", so it takes the middle
        // branch, where Kotlin's nullable hashCode gives 0.
        if( eventId != noEventId) {
            notificationId = eventId.hashCode()
        }else if( notifId != noEventId) {
            notificationId = notifId.hashCode()
        }else{
            notificationId = notificationType.ordinal
        }
        // If notify throws SecurityException, the same builder is retargeted at the default
        // channel and posted again under the same id.
        try {
            with(notificationManager) {
                val notification= notificationBuilder.build()
                notify(notificationId, notification)
                return notification
            }
        } catch (e: SecurityException) {
            // fall back to the default channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createDefaultChannel()
            }
            // Below O the channel id is ignored, so there the retry posts the same notification
            // again.
            notificationBuilder.setChannelId(defaultChannelId)
            with(notificationManager) {
                val notification= notificationBuilder.build()
                notify(notificationId, notification)
                return notification
            }
        }
    }
}
