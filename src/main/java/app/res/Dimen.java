package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The dimensions of the support screens.
 */
public final class Dimen {
    /**
     * Dimension resource ids; the pixel size comes from Resources for the device.
     */
    public static final int hs__author_avatar_size = R.dimen.hs__author_avatar_size;
    public static final int activity_horizontal_margin_medium = R.dimen.activity_horizontal_margin_medium;
}
