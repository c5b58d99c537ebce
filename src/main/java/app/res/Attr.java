package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The theme attributes of the support screens.
 */
public final class Attr {
    public static final int hs__searchHighlightColor = R.attr.hs__searchHighlightColor;
    public static final int hs__messageSendIcon = R.attr.hs__messageSendIcon;
    public static final int hs__reply_button_disabled_alpha = R.attr.hs__reply_button_disabled_alpha;
}
