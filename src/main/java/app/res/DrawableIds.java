/*
 * Holds named int identifiers for drawable resources, one public static final field per name, for
 * other code to pass around or compare instead of the names themselves. Most fields get their
 * value in their declaration, which makes them compile-time constants that are copied into calling
 * classes when those are compiled. Seventeen fields are declared blank and are assigned only in
 * the static initializer at the end of the class, so code reads them from this class at run time.
 * Values rise in declaration order, and every value appears exactly once.
 */
package app.res;

/**
 * Has no instance state or methods, so the class only serves as a namespace, and final stops it
 * from being subclassed. Any field with an initializer, such as those starting here, may be used
 * as a switch case label because it is a constant expression.
 */
public final class DrawableIds {
    /**
     * Editing this value, or any other initialized field, does not reach classes already compiled
     * against it, because they hold their own copy of the old number; those classes must be
     * recompiled too.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230763;
    public static final int abc_action_bar_item_background_material = 2131230764;
    public static final int abc_btn_borderless_material = 2131230765;
    public static final int abc_btn_check_material = 2131230766;
    /**
     * Values are consecutive except where a number is skipped: the check animation frames go from
     * 2131230766 straight to 2131230768, so nothing in this class maps to 2131230767.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230768;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230769;
    public static final int abc_btn_colored_material = 2131230770;
    public static final int abc_btn_default_mtrl_shape = 2131230771;
    public static final int abc_btn_radio_material = 2131230772;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230774;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230775;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230776;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230777;
    public static final int abc_cab_background_internal_bg = 2131230778;
    public static final int abc_cab_background_top_material = 2131230779;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230780;
    public static final int abc_control_background_material = 2131230781;
    public static final int abc_dialog_material_background = 2131230782;
    public static final int abc_edit_text_material = 2131230783;
    public static final int abc_ic_ab_back_material = 2131230784;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230785;
    public static final int abc_ic_clear_material = 2131230786;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230787;
    public static final int abc_ic_go_search_api_material = 2131230788;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230789;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230790;
    public static final int abc_ic_menu_overflow_material = 2131230791;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230792;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230793;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230794;
    public static final int abc_ic_search_api_material = 2131230795;
    public static final int abc_ic_voice_search_api_material = 2131230796;
    public static final int abc_item_background_holo_dark = 2131230797;
    public static final int abc_item_background_holo_light = 2131230798;
    public static final int abc_list_divider_material = 2131230799;
    public static final int abc_list_divider_mtrl_alpha = 2131230800;
    public static final int abc_list_focused_holo = 2131230801;
    public static final int abc_list_longpressed_holo = 2131230802;
    public static final int abc_list_pressed_holo_dark = 2131230803;
    public static final int abc_list_pressed_holo_light = 2131230804;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230805;
    public static final int abc_list_selector_background_transition_holo_light = 2131230806;
    public static final int abc_list_selector_disabled_holo_dark = 2131230807;
    public static final int abc_list_selector_disabled_holo_light = 2131230808;
    public static final int abc_list_selector_holo_dark = 2131230809;
    public static final int abc_list_selector_holo_light = 2131230810;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230811;
    public static final int abc_popup_background_mtrl_mult = 2131230812;
    public static final int abc_ratingbar_indicator_material = 2131230813;
    public static final int abc_ratingbar_material = 2131230814;
    public static final int abc_ratingbar_small_material = 2131230815;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230816;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230817;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230818;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230819;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230820;
    public static final int abc_seekbar_thumb_material = 2131230821;
    public static final int abc_seekbar_tick_mark_material = 2131230822;
    public static final int abc_seekbar_track_material = 2131230823;
    public static final int abc_spinner_mtrl_am_alpha = 2131230824;
    public static final int abc_spinner_textfield_background_material = 2131230825;
    /**
     * The spinner entry just above ends at 2131230825 and this one starts at 2131230828, so two
     * numbers are skipped; no lookup should assume each next value is the previous value plus one.
     */
    public static final int abc_switch_thumb_material = 2131230828;
    public static final int abc_switch_track_mtrl_alpha = 2131230829;
    public static final int abc_tab_indicator_material = 2131230830;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230831;
    public static final int abc_text_cursor_material = 2131230832;
    /**
     * Another gap: abc_text_cursor_material is 2131230832 and this field is 2131230836, so three
     * numbers have no field here.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230836;
    public static final int abc_textfield_default_mtrl_alpha = 2131230837;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230838;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230839;
    public static final int abc_textfield_search_material = 2131230840;
    public static final int abc_vector_test = 2131230841;
    /**
     * The jump from 2131230841 to 2131230850 separates the abc_ group from the following groups;
     * the groups stay in ascending order.
     */
    public static final int avd_hide_password = 2131230850;
    public static final int avd_show_password = 2131230851;
    public static final int design_fab_background = 2131230889;
    public static final int design_ic_visibility = 2131230890;
    public static final int design_ic_visibility_off = 2131230891;
    public static final int design_password_eye = 2131230892;
    public static final int design_snackbar_background = 2131230893;
    /**
     * From here to hs_action_retry the hs prefixed names cover 2131230904 through 2131230958 with
     * no gap, 55 values, once the blank fields get their values in the static initializer.
     */
    public static final int hs___star_filled = 2131230904;
    public static final int hs___star_hollow = 2131230905;
    public static final int hs__action_download = 2131230906;
    public static final int hs__action_download_background = 2131230907;
    public static final int hs__action_no = 2131230908;
    /**
     * Blank final with no initializer: it is not a constant expression, so it cannot be a switch
     * case label, and reading it from another class first runs this class's static initializer.
     * Its value 2131230909 falls between hs__action_no at 2131230908 and hs__action_yes at
     * 2131230910.
     */
    public static final int hs__action_search;
    public static final int hs__action_yes = 2131230910;
    public static final int hs__actionbar_compat_shadow = 2131230911;
    public static final int hs__admin_image_background = 2131230912;
    public static final int hs__attach_screenshot_action_button = 2131230913;
    public static final int hs__attachment_icon = 2131230914;
    public static final int hs__attachment_progressbar_background = 2131230915;
    public static final int hs__back = 2131230916;
    /**
     * Like every field without an initializer, this must be assigned exactly once in the static
     * block, or the class does not compile; the four fields from here through hs__chat_bubble_user
     * take 2131230917 to 2131230920 in that order.
     */
    public static final int hs__button_with_border;
    public static final int hs__chat_bubble_admin;
    public static final int hs__chat_bubble_rounded;
    public static final int hs__chat_bubble_user;
    public static final int hs__chat_notif = 2131230921;
    public static final int hs__circle;
    public static final int hs__circle_shape_scroll_jump;
    public static final int hs__close = 2131230924;
    public static final int hs__collapse = 2131230925;
    public static final int hs__default_agent_avatar;
    public static final int hs__default_bot_avatar;
    public static final int hs__default_support_avatar;
    public static final int hs__disclosure = 2131230929;
    public static final int hs__document_picker_icon;
    public static final int hs__error_icon = 2131230931;
    public static final int hs__expand = 2131230932;
    public static final int hs__file_preview_icon = 2131230933;
    public static final int hs__image_picker_icon;
    public static final int hs__logo = 2131230935;
    public static final int hs__network_error;
    public static final int hs__picker_search = 2131230937;
    public static final int hs__pill;
    public static final int hs__pill_small;
    public static final int hs__placeholder_image;
    public static final int hs__plus_icon = 2131230941;
    public static final int hs__rating_bar = 2131230942;
    public static final int hs__ratingbar_full_empty = 2131230943;
    public static final int hs__ratingbar_full_filled = 2131230944;
    public static final int hs__report_issue = 2131230945;
    public static final int hs__ring = 2131230946;
    public static final int hs__rounded_corner_filled_rectangle_user_option_selection = 2131230947;
    public static final int hs__rounded_corner_rectangle = 2131230948;
    public static final int hs__rounded_corner_rectangle_user_option_selection = 2131230949;
    public static final int hs__screenshot_clear = 2131230950;
    public static final int hs__scroll_jump_indicator = 2131230951;
    public static final int hs__search_on_conversation_done = 2131230952;
    public static final int hs__send = 2131230953;
    public static final int hs__send_button_with_border = 2131230954;
    public static final int hs__si_close_search = 2131230955;
    public static final int hs__skip_pill_background = 2131230956;
    /**
     * Last blank field in declaration order; the static block gives it 2131230957, just below
     * hs_action_retry.
     */
    public static final int hs__video_picker_icon;
    public static final int hs_action_retry = 2131230958;
    /**
     * The ic_mtrl_chip values start well above hs_action_retry at 2131230958; the same steady rise
     * continues through the rest of the class.
     */
    public static final int ic_mtrl_chip_checked_black = 2131230988;
    public static final int ic_mtrl_chip_checked_circle = 2131230989;
    public static final int ic_mtrl_chip_close_circle = 2131230990;
    /**
     * Jumps from 2131230990 to 2131231098, and from here on the notification entries are
     * consecutive except that 2131231108 is skipped before notification_template_icon_bg.
     */
    public static final int mtrl_tabs_default_indicator = 2131231098;
    public static final int navigation_empty_icon = 2131231099;
    public static final int notification_action_background = 2131231100;
    public static final int notification_bg = 2131231101;
    public static final int notification_bg_low = 2131231102;
    public static final int notification_bg_low_normal = 2131231103;
    public static final int notification_bg_low_pressed = 2131231104;
    public static final int notification_bg_normal = 2131231105;
    public static final int notification_bg_normal_pressed = 2131231106;
    public static final int notification_icon_background = 2131231107;
    public static final int notification_template_icon_bg = 2131231109;
    public static final int notification_template_icon_low_bg = 2131231110;
    public static final int notification_tile_bg = 2131231111;
    public static final int notify_panel_notification_icon_bg = 2131231112;
    /**
     * The two tooltip frames are the largest values, 2131231140 and 2131231141, which keeps the
     * ascending order down to the last declared field.
     */
    public static final int tooltip_frame_dark = 2131231140;
    public static final int tooltip_frame_light = 2131231141;

    // Assigned at class initialization, so these are not inlined as compile-time constants
    static {
        // Assignments follow the declaration order of the blank fields, and each value fills the
        // hole left in the ascending sequence at its own declaration, for example
        // hs__button_with_border takes 2131230917, between hs__back at 2131230916 and
        // hs__chat_notif at 2131230921 once the three chat bubbles take 2131230918 to 2131230920.
        hs__action_search = 2131230909;
        hs__button_with_border = 2131230917;
        hs__chat_bubble_admin = 2131230918;
        hs__chat_bubble_rounded = 2131230919;
        hs__chat_bubble_user = 2131230920;
        hs__circle = 2131230922;
        hs__circle_shape_scroll_jump = 2131230923;
        hs__default_agent_avatar = 2131230926;
        hs__default_bot_avatar = 2131230927;
        hs__default_support_avatar = 2131230928;
        hs__document_picker_icon = 2131230930;
        hs__image_picker_icon = 2131230934;
        hs__network_error = 2131230936;
        hs__pill = 2131230938;
        hs__pill_small = 2131230939;
        hs__placeholder_image = 2131230940;
        // The block ends with hs__video_picker_icon, the last of the seventeen assignments; a new
        // blank field needs its own line in this block before the class will compile.
        hs__video_picker_icon = 2131230957;
    }
}
