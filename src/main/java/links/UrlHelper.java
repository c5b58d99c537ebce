package links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Link helpers.
 */
public final class UrlHelper {

    /** Whether some app on the device can open the uri. */
    public static boolean canHandle(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isContentUri(String uri) {
        // Only the scheme prefix is checked, case-sensitively; null gives false.
        return uri != null && uri.startsWith("content://");
    }
}
