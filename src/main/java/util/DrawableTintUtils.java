package util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours and tints taken from the screen's theme.
 */
public class DrawableTintUtils {
    /**
     * The colour the theme gives the attribute, or 0 when it gives none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
