/*
 * Wraps androidx Trace calls, and each call that takes a section name passes it through one
 * truncation step first.
 */
package app.util;

import androidx.tracing.Trace;

public final class TraceSection {
    private final static int MAX_MESSAGE_LENGTH = 124;

    public static void begin(String msg) {
        Trace.beginSection(truncateMessage(msg));
    }

    public static void beginAsyncSection(String msg, int cookie) {
        Trace.beginAsyncSection(truncateMessage(msg), cookie);
    }

    /**
     * A name of 124 characters or more keeps its first 124 and gains "...", so a 200-character
     * name becomes 127 characters; a null msg throws NullPointerException.
     */
    public static String truncateMessage(String msg) {
        String message;

        if (msg.length() >= MAX_MESSAGE_LENGTH) {
            message = msg.substring(0, MAX_MESSAGE_LENGTH) + "...";
        } else {
            message = msg;
        }

        return message;
    }

    public static void end() throws RuntimeException {
        Trace.endSection();
    }

    /**
     * The name is truncated the same way as in beginAsyncSection, so passing the same msg and
     * cookie matches the section that was opened.
     */
    public static void endAsyncSection(String msg, int cookie) {
        Trace.endAsyncSection(truncateMessage(msg), cookie);
    }
}
