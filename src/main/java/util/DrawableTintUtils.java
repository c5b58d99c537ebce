package util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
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
        // 0 is also fully transparent, so tinting with an unresolved attribute makes the drawable
        // clear.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * Tints the drawable with the colour the theme gives the attribute.
     */
    public static void tint(Context context, Drawable drawable, int attr) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's shape and replaces its colours with the theme colour.
            drawable.setColorFilter(getThemeColor(context, attr), PorterDuff.Mode.SRC_IN);
        }
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by screen density, e.g. 8dp at density 2.0 gives 16px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A background fading from color to transparent along orientation, with corner radius.
     */
    public static void setGradient(View view, int color, int cornerRadius, GradientDrawable.Orientation orientation) {
        // The end colour is transparent black, so the gradient fades out completely.
        GradientDrawable gradient = new GradientDrawable(orientation, new int[]{color, 0x00000000});
        // Radius is in pixels as given; there is no dp conversion.
        gradient.setCornerRadius(cornerRadius);
        view.setBackground(gradient);
    }

    /**
     * Sets the drawable as the view's background, tinted with the colour the theme gives colorAttr.
     */
    public static void setTintedBackground(Context context, View view, int drawableRes, int colorAttr) {
        Drawable drawable = compat.ContextDrawables.getDrawable(context, drawableRes);
        tint(context, drawable, colorAttr);
        view.setBackground(drawable);
    }

    /**
     * Shows the drawable in the image view, tinted with the colour the theme gives colorAttr.
     */
    public static void setTintedImage(Context context, android.widget.ImageView view, int drawableRes, int colorAttr) {
        Drawable drawable = compat.ContextDrawables.getDrawable(context, drawableRes);
        tint(context, drawable, colorAttr);
        view.setImageDrawable(drawable);
    }
}
