package util;

import java.util.Locale;

public class TimeFormatter {
    /**
     * A file size in bytes as the screens show it ("820 B", "12 KB", "3.4 MB").
     */
    public static String format(Long bytes) {
        // A null argument throws on unboxing. Steps are 1024, e.g. 1536 gives "2 KB".
        double size = bytes;
        if (size < 1024) {
            return String.format(Locale.US, "%.0f B", size);
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.0f KB", size / 1024);
        }
        return String.format(Locale.US, "%.1f MB", size / (1024 * 1024));
    }
}
