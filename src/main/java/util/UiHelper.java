package util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Toasts and notifications of the SDK.
 */
public final class UiHelper {

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void postNotification(Context context, String tag, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The id is always 1, so a new notification with the same tag replaces the last one.
            nm.notify(tag, 1, notification);
        }
    }
}
