package util;

import android.graphics.Typeface;

import app.res.SdkCore;

/**
 * Checks the parts of SDK credentials: an id and a secret value.
 */
public final class TypefaceProvider {

    public static boolean isValidId(String id) {
        // An id may contain no space anywhere, not even between other characters.
        return id != null && id.trim().length() > 0 && !id.contains(" ");
    }

    public static boolean isValidValue(String value) {
        return value != null && value.trim().length() > 0;
    }

    private static Typeface typeface;

    /**
     * The typeface of the font (an asset path) the app set in the SDK's "font" option, or null
     * when it set none or the font cannot be read.
     */
    public static synchronized Typeface getDefault() {
        SdkCore core = SdkCore.getInstance();
        String font = core == null ? null : core.getKeyValueStore().getString("font", null);
        // The first font loaded is kept; later changes to the option are not picked up.
        if (typeface == null && isValidValue(font)) {
            try {
                typeface = Typeface.createFromAsset(SdkCore.getApplicationContext().getAssets(), font);
            } catch (RuntimeException e) {
                // A failed load leaves typeface null, so the next call tries again.
                Logger.error("Helpshift_Typeface", "Font not found: " + font, e);
            }
        }
        return typeface;
    }
}
