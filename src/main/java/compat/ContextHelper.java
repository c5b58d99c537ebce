package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ContextHelper {
    public static int getColor(Context context, int colorRes) {
        // ContextCompat chooses the themed or the older colour lookup by API level.
        return ContextCompat.getColor(context, colorRes);
    }
}
