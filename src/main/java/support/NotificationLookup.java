package support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.res.PendingIntentHelper;
import app.res.SdkCore;

/**
 * Builds the "new support messages" notification for a conversation.
 */
public final class NotificationLookup {

    /**
     * The notification for count unread messages of the conversation, or null when there is none
     * to show.
     */
    public static NotificationCompat.Builder find(Context context, Long conversationId, String domain, int count, String campaignId) {
        if (count <= 0) {
            return null;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent();
        }
        launch.putExtra("conversationIdInPush", conversationId);
        launch.putExtra("campaignId", campaignId);
        PendingIntent pi = PendingIntent.getActivity(context, domain == null ? 0 : domain.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = SdkCore.getInstance().getKeyValueStore().getInt("notificationIconId", 0);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String text = count + (count == 1 ? " new message" : " new messages");
        return new NotificationCompat.Builder(context)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntentHelper.wrapPendingIntent(context, pi));
    }
}
