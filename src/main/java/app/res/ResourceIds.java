/*
 * Integer resource id constants; is_screen_large is set in the static initializer, so unlike the
 * others it isn't a compile-time constant.
 */
package app.res;

public final class ResourceIds {
    public static final int
            abc_action_bar_embed_tabs =
            2131034112;
    public static final int abc_config_actionMenuItemAllCaps =
            2131034113;
    public static final int is_screen_large;
    public static final int mtrl_btn_textappearance_all_caps =
            2131034116;

    static {
        is_screen_large = 2131034115;
    }
}
