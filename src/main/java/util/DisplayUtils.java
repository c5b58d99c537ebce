package util;

import android.content.Context;

public class DisplayUtils {
    public static int getScreenHeight(Context context) {
        // Raw pixels from the display metrics, not dp.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
