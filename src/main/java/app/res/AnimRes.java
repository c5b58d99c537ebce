package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The animations of the support screens.
 */
public final class AnimRes {
    /**
     * Each field holds the R.anim id of the same name, for code that refers to app.res instead of
     * R.
     */
    public static final int hs__slide_up = R.anim.hs__slide_up;
    public static final int hs__slide_down = R.anim.hs__slide_down;
    public static final int hs__smart_intent_layout_from_right = R.anim.hs__smart_intent_layout_from_right;
    public static final int hs__smart_intent_layout_from_left = R.anim.hs__smart_intent_layout_from_left;
}
