package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The theme attributes of the support screens.
 */
public final class Attr {
    /**
     * These are theme attribute ids, not values. Each must be resolved against the current theme,
     * for example with Theme.resolveAttribute, to get the value it points to.
     */
    public static final int hs__searchHighlightColor = R.attr.hs__searchHighlightColor;
    public static final int hs__messageSendIcon = R.attr.hs__messageSendIcon;
    public static final int hs__reply_button_disabled_alpha = R.attr.hs__reply_button_disabled_alpha;
    public static final int hs__adminFaqSuggestionArrowColor = R.attr.hs__adminFaqSuggestionArrowColor;
    public static final int hs__chatBubbleAdminBackgroundColor = R.attr.hs__chatBubbleAdminBackgroundColor;
    public static final int hs__chatBubbleMediaBackgroundColor = R.attr.hs__chatBubbleMediaBackgroundColor;
    public static final int hs__contentSeparatorColor = R.attr.hs__contentSeparatorColor;
    public static final int hs__expandedPickerIconColor = R.attr.hs__expandedPickerIconColor;
    public static final int hs__collapsedPickerIconColor = R.attr.hs__collapsedPickerIconColor;
    public static final int hs__errorTextColor = R.attr.hs__errorTextColor;
    public static final int hs__selectableOptionColor = R.attr.hs__selectableOptionColor;
}
