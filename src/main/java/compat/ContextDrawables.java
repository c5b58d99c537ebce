package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ContextDrawables {
    /**
     * A new drawable for the resource (its state is its own).
     */
    public static Drawable getDrawable(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // mutate() keeps tint or alpha changes from reaching other drawables loaded from the same
        // resource.
        return drawable == null ? null : drawable.mutate();
    }
}
