package theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import util.DrawableTintUtils;

/**
 * Values the screen's theme gives, and the enabled look of a button.
 */
public class ResourceHelper {
    /**
     * The integer the theme gives the attribute (0 when none).
     */
    public static int getAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references means data holds the final value, not a reference to it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource the theme names for the attribute (0 when none).
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * alpha from 0 (clear) to 255 (opaque).
     */
    public static void setViewAlpha(View view, int alpha) {
        // Maps 0..255 onto 0.0..1.0, e.g. 128 gives about 0.5.
        view.setAlpha(alpha / 255f);
    }

    public static void setDrawableEnabled(Context context, Drawable drawable, boolean enabled) {
        if (drawable != null) {
            // A negative attribute in a state set means that state is absent, so this shows the
            // disabled look.
            drawable.setState(enabled ? new int[]{android.R.attr.state_enabled} : new int[]{-android.R.attr.state_enabled});
        }
    }

    /**
     * Tints a row background with the theme's agent bubble colour.
     */
    public static void tintBackground(Context context, Drawable drawable) {
        DrawableTintUtils.tint(context, drawable, com.lorvelio.android.monitor1.R.attr.hs__chatBubbleAdminBackgroundColor);
    }

    /**
     * Tints a progress indicator with the theme's accent colour.
     */
    public static void tintProgressDrawable(Context context, Drawable drawable) {
        DrawableTintUtils.tint(context, drawable, com.lorvelio.android.monitor1.R.attr.colorAccent);
    }

    /**
     * Tints an icon with the theme's accent colour.
     */
    public static void tintDrawable(Context context, Drawable drawable) {
        DrawableTintUtils.tint(context, drawable, com.lorvelio.android.monitor1.R.attr.colorAccent);
    }

    /** A screen of 600dp or more at its shortest side. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with orientation, so a device counts as a tablet
        // both in portrait and in landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
