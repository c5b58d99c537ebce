package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The colours of the support screens.
 */
public final class Color {
    /**
     * A colour resource id; the colour itself comes from Resources.
     */
    public static final int hs__color_40000000 = R.color.hs__color_40000000;
}
