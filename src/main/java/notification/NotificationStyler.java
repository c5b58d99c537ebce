package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.res.SdkCore;

/**
 * Puts SDK notifications on their channel: the app's support channel when it set one, else the
 * SDK's own.
 */
public class NotificationStyler {
    public enum Channel {
        SUPPORT
    }

    public final Context context;

    public NotificationStyler(Context context) {
        this.context = context;
    }

    public Notification apply(Notification notification, Channel channel) {
        // Channels exist only from API 26 (O); below that the notification is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return notification;
        }
        // A channel id the app set is used as it is and is never created here, so it must already
        // exist.
        String id = SdkCore.getInstance().getKeyValueStore().getString("supportNotificationChannelId", null);
        if (id == null) {
            id = "helpshift_default_channel_id";
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The default channel is created only when it is missing.
            if (nm != null && nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(new NotificationChannel(id, "In-app support", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // Rebuilds the notification with the chosen channel id.
        return Notification.Builder.recoverBuilder(context, notification).setChannelId(id).build();
    }
}
