/*
 * Routes pending-intent wrapping, event recording and availability checks to an optional static
 * Provider. With no provider set, wrapPendingIntent returns its input unchanged, recordEvent does
 * nothing and isAvailable returns false.
 */
package app.res;

import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;

public final class PendingIntentHelper {

    public interface Provider {

        PendingIntent wrapPendingIntent(Context context, PendingIntent pendingIntent);

        void recordEvent(String eventId, String pendingIntentId);

        boolean isAvailable();
    }

    @NonNull
    public static PendingIntent wrapPendingIntent(Context context, @NonNull PendingIntent pendingIntent) {
        // Each method reads the field once into a local, so a provider cleared between the null
        // check and the call can't cause a null dereference.
        Provider current = provider;
        if (current != null) {
            return current.wrapPendingIntent(context, pendingIntent);
        }
        return pendingIntent;
    }

    public static void recordEvent(String eventId, String pendingIntentId) {
        Provider current = provider;
        if (current != null) {
            current.recordEvent(eventId, pendingIntentId);
        }
    }

    public static boolean isAvailable() {
        Provider current = provider;
        if (current != null) {
            return current.isAvailable();
        }
        return false;
    }

    public static Provider provider;
}
