/*
 * Turns each logback event into one text line: the mapped priority number, a UTC timestamp, a
 * user-and-device tag, a fixed program label and the message with its line breaks flattened. The
 * device id is read once and cached. The profile id is fetched again for every event, so a profile
 * change shows up on the next line. Both reads go through the application singleton, so that
 * singleton must exist before the first event is laid out.
 */
package com.velnedex.logback

import android.provider.Settings
import app.bridge.ProfileHelper
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.LayoutBase
import com.velnedex.App
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * custom logback layout to prepend log statement with our required format.
 */
class LorvelioLogBackLayout : LayoutBase<ILoggingEvent>() {
    /**
     * The pattern has no year and uses HH, a 24-hour clock, with milliseconds, e.g. 14:03:07.250.
     */
    private val format = SimpleDateFormat("MMM dd HH:mm:ss.SSS")
    private val programmeName = "android"
    /**
     * Resolved on first use and then kept, so the device id is queried at most once per layout
     * instance.
     */
    private val instanceID: String? by lazy {
        Settings.Secure.getString(
            App.instance.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
    /**
     * Computed on every access, so each line carries the current profile id with a "u" prefix,
     * e.g. profile 42 gives "u42".
     */
    private val userID: String
        get() {
            return "u${
                ProfileHelper.getProfileId(
                    App.instance
                )
            }"
        }

    init {
        // we must always use 24 Hour clock format and UTC time zone
        format.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun doLayout(event: ILoggingEvent): String {

        val logLevel = LogLevel.getLogLevel(event.level)
        // With priority 11 for ERROR, a line reads like "11 <MMM dd HH:mm:ss.SSS> u42-<id>
        // android: text". Any run of CR or LF inside the message becomes one space, so "a\r\nb"
        // turns into "a b" and each event stays on one output line.
        val buf = StringBuffer(128)
            .append(logLevel.priority.toString())
            .append(" ")
            .append(format.format(event.timeStamp))
            .append(" ")
            .append("${userID}-${instanceID}")
            .append(" ")
            .append(programmeName)
            .append(": ")
            .append(event.formattedMessage.replace("[\r\n]+".toRegex(), " "))
            .append("\n")
        return buf.toString()
    }
}
