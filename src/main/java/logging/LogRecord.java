package logging;

/**
 * One SDK log record as stored in the log database.
 */
public class LogRecord {
    public final String timestamp;
    public final String level;
    public final String message;
    public final String stacktrace;
    public final String extras;
    public final String sdkVersion;

    /**
     * Every field stays a string as given, the timestamp included; nothing is parsed or checked.
     */
    public LogRecord(String timestamp, String level, String message, String stacktrace, String extras, String sdkVersion) {
        this.timestamp = timestamp;
        this.level = level;
        this.message = message;
        this.stacktrace = stacktrace;
        this.extras = extras;
        this.sdkVersion = sdkVersion;
    }
}
