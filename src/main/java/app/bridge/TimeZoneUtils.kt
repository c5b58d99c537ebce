package app.bridge

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs

object TimeZoneUtils {

    /**
     * Get formatted timestamp for current time.
     */
    fun getFormattedTimestamp(): String {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
    }

    /**
     * Get UTC offset string for current timezone.
     */
    fun getUtcOffset(): String {
        // Formats the offset of the default zone at this moment and prints it.
        val date = Date(System.currentTimeMillis())
        val tz = TimeZone.getDefault()
        val zoneId = tz.id
        val zone = TimeZone.getTimeZone(zoneId)
        val timezone = formatUtcOffset(zone, date)
        // Not assigned, so this line has no effect on the result.
        timezone.replace("+", "-", ignoreCase = true)
        val utcOffset = timezone.replace("+-", "+", ignoreCase = true)
        println("TZ: " + zoneId + ", \tUTC Offsets: " + utcOffset)
        return utcOffset
    }

    /**
     * Daylight saving is subtracted, so the standard offset is shown. The sign is inverted, e.g.
     * +5:30 gives "UTC-05:30". When hours is 0 the sign is "+", even for negative minutes.
     */
    fun formatUtcOffset(tz: TimeZone, date: Date): String {
        var offset = tz.getOffset(date.time)
        if (tz.inDaylightTime(date)) {
            offset -= tz.dstSavings
        }
        val hours = offset / (1000 * 60 * 60)
        val minutes = (offset % (1000 * 60 * 60) / (1000 * 60))

        // the sign is inverted: positive offsets get "-"
        val sign = if (hours > 0) "-" else "+"

        // abs() drops the signs, which the sign above gives, e.g. -5:00 gives "UTC+05:00".
        return String.format("UTC%s%02d:%02d", sign, abs(hours), abs(minutes))
    }
}
