package dates;

import app.platform.PlatformServices;
import util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them (UTC, "2024-01-31T10:15:30.250Z") and as the screens show days.
 */
public class DateFormatter {
    /**
     * The 'Z' is quoted, so it is literal text and no zone is read from it; server() must set UTC
     * itself.
     */
    public static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Shared by every caller and built in the device locale at class load. This is why format and
     * parse are synchronized: SimpleDateFormat keeps parse state between calls.
     */
    public static final DateFormatter dayFormat = create("EEEE, MMMM dd, yyyy", Locale.getDefault());

    public final SimpleDateFormat format;

    public DateFormatter(SimpleDateFormat format) {
        this.format = format;
    }

    public static DateFormatter create(String pattern, Locale locale) {
        return new DateFormatter(new SimpleDateFormat(pattern, locale));
    }

    public static DateFormatter server() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        // Without this, a text ending in Z would be read and written in the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new DateFormatter(format);
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }

    public synchronized Date parse(String text) throws ParseException {
        return format.parse(text);
    }

    /**
     * The current time, corrected by the clock offset the server reported, as the created-at
     * text and as epoch millis.
     */
    public static Pair<String, Long> now(PlatformServices platform) {
        // The offset is in seconds and may be fractional. For example, 2.5 adds 2500 ms. The cast
        // drops any part below a millisecond.
        long millis = System.currentTimeMillis() + (long) (platform.getSessionConfig().getServerTimeOffset() * 1000);
        return new Pair<>(server().format(new Date(millis)), millis);
    }

    /**
     * Epoch millis of a server time text; 0 when it cannot be read.
     */
    public static long toMillis(String serverTime) {
        try {
            return server().parse(serverTime).getTime();
        } catch (ParseException | NullPointerException e) {
            // Both cases give 0, so callers cannot tell a bad text from the epoch itself.
            return 0;
        }
    }

    /**
     * Start of the day a dayFormat text names, in epoch millis.
     */
    public static long parseMillis(String dayText) {
        try {
            // The pattern has no time fields, so the result is midnight of that day in the
            // device's zone.
            return dayFormat.parse(dayText).getTime();
        } catch (ParseException e) {
            // Only ParseException is caught here; unlike toMillis, a NullPointerException is not.
            return 0;
        }
    }
}
