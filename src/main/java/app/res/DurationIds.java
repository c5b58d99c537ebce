/*
 * Holds int constants that identify resources by name. As compile-time constants, Java copies the
 * values into each class that reads them, so a changed value takes effect there only once those
 * classes are rebuilt.
 */
package app.res;

public final class DurationIds
{
    /**
     * Names such as hs__chat_max_lines and cancel_button_image_alpha show that the class is not
     * limited to durations. The fields are listed in ascending order of value, each value
     * distinct.
     */
    public static final int abc_config_activityDefaultDur = 2131427328;
    public static final int abc_config_activityShortDur = 2131427329;
    public static final int app_bar_elevation_anim_duration = 2131427330;
    public static final int bottom_sheet_slide_duration = 2131427331;
    public static final int cancel_button_image_alpha = 2131427332;
    public static final int config_tooltipAnimTime = 2131427333;
    public static final int design_snackbar_text_max_lines = 2131427334;
    public static final int design_tab_indicator_anim_duration_ms = 2131427335;
    public static final int hide_password_duration = 2131427337;
    public static final int hs__chat_max_lines = 2131427338;
    public static final int hs__conversation_detail_lines = 2131427339;
    public static final int hs__faqs_list_item_max_lines = 2131427340;
    public static final int hs__issue_description_max_lines = 2131427341;
    public static final int hs__issue_description_min_chars = 2131427342;
    public static final int hs__max_userreply_length = 2131427343;
    public static final int hs_animation_duration = 2131427344;
    public static final int mtrl_btn_anim_delay_ms = 2131427382;
    public static final int mtrl_btn_anim_duration_ms = 2131427383;
    public static final int mtrl_chip_anim_duration = 2131427389;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131427398;
    public static final int show_password_duration = 2131427404;
    public static final int status_bar_notification_info_maxnum = 2131427405;
}
