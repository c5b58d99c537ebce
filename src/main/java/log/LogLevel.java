/*
 * Logging levels from OFF to DEBUG, paired with integers 0 through 4.
 */
package log;

public enum LogLevel {
    OFF(0),
    FATAL(1),
    ERROR(2),
    WARN(3),
    DEBUG(4);

    public int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
