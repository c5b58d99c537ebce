package widget;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * resId is a string resource id, and duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
