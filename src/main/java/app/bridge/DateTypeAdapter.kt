/*
 * Gson adapter that reads UTC timestamps with either a space or a 'T' between date and time, each
 * with an optional fraction of up to nine digits, and always writes the space form. A string that
 * neither format parses does not fail the read: it is logged, sent to Crashlytics and replaced by
 * the current time.
 */
package app.bridge

import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoField
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.reflect.Type
import java.util.Date
import java.util.Locale

class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The fraction is 0 to 9 digits with its decimal point. On output a whole second prints no
     * fraction, and Date's millisecond precision gives at most three digits, for example
     * "2024-03-05 10:23:08.398". On input "10:23:08.398597" also parses.
     */
    val spaceFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .toFormatter(Locale.US)
        .withZone(ZoneOffset.UTC)

    val isoFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .toFormatter(Locale.US)
        .withZone(ZoneOffset.UTC)

    @Synchronized
    override fun deserialize(
        jsonElement: JsonElement,
        type: Type,
        jsonDeserializationContext: JsonDeserializationContext
    ): Date {
        // Expected timestamp formats:
        // 2019-04-31T11:36:40Z
        // 2019-04-31T11:53:22
        // 2019-04-31 10:23:08.398597
        // 2019-04-31 10:23:08
        var dateString = jsonElement.asString

        // A trailing 'Z' is dropped; the formatters read the time as UTC
        dateString = dateString.trimEnd('Z')

        // Trace: "2024-03-05T11:36:40Z" loses its Z, fails the space formatter at the 'T', and is
        // read by isoFormatter as 11:36:40 UTC.
        val date = try {
            ZonedDateTime.parse(dateString, spaceFormatter).toInstant()
        } catch (e: DateTimeParseException) {
            try {
                ZonedDateTime.parse(dateString, isoFormatter).toInstant()
            } catch (e: DateTimeParseException) {
                Log.e("DATE", "Could not parse date/time: " + e)
                FirebaseCrashlytics.getInstance().recordException(e)
                return DateTimeUtils.toDate(Instant.now())
            }
        }
        return DateTimeUtils.toDate(date)
    }

    @Synchronized
    override fun serialize(
        date: Date, type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        return JsonPrimitive(spaceFormatter.format(DateTimeUtils.toInstant(date)))
    }
}
