package util;

import android.util.Log;

/**
 * The SDK's log calls, written to the Android log.
 */
public final class Logger {

    public static void debug(String tag, String message) {
        // The tag goes to the Android log unchanged.
        Log.d(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
