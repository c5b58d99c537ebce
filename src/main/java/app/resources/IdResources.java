/*
 * Declares integer identifiers as public static final fields of a final class with no methods, so
 * nothing here changes at run time. The values ascend in the same order as the names sort as
 * strings, but with gaps, so two neighbouring names need not differ by one. Most fields are
 * initialized where they are declared. The zxing_ fields after zxing_back_button are declared
 * blank and assigned in the static block, which changes how other classes read them.
 */
package app.resources;

public final class IdResources {
    /**
     * Each field initialized in its declaration is a compile-time constant, so a class that reads
     * it copies the number into its own bytecode; changing a value here does not reach that class
     * until it is recompiled too.
     */
    public static final int accessibility_action_clickable_span = 2131361807;
    /**
     * The custom action names are ordered as strings, not by their numeric suffix: after _0 =
     * 2131361808 and _1 = 2131361809 comes _10 = 2131361810, not _2.
     */
    public static final int accessibility_custom_action_0 = 2131361808;
    public static final int accessibility_custom_action_1 = 2131361809;
    public static final int accessibility_custom_action_10 = 2131361810;
    public static final int accessibility_custom_action_11 = 2131361811;
    public static final int accessibility_custom_action_12 = 2131361812;
    public static final int accessibility_custom_action_13 = 2131361813;
    public static final int accessibility_custom_action_14 = 2131361814;
    public static final int accessibility_custom_action_15 = 2131361815;
    public static final int accessibility_custom_action_16 = 2131361816;
    public static final int accessibility_custom_action_17 = 2131361817;
    public static final int accessibility_custom_action_18 = 2131361818;
    public static final int accessibility_custom_action_19 = 2131361819;
    /**
     * Following the string order, _2 gets 2131361820, one above _19 = 2131361819, so adding an
     * index to the value of _0 does not give the matching suffix: index 2 lands on _10.
     */
    public static final int accessibility_custom_action_2 = 2131361820;
    public static final int accessibility_custom_action_20 = 2131361821;
    public static final int accessibility_custom_action_21 = 2131361822;
    public static final int accessibility_custom_action_22 = 2131361823;
    public static final int accessibility_custom_action_23 = 2131361824;
    public static final int accessibility_custom_action_24 = 2131361825;
    public static final int accessibility_custom_action_25 = 2131361826;
    public static final int accessibility_custom_action_26 = 2131361827;
    public static final int accessibility_custom_action_27 = 2131361828;
    public static final int accessibility_custom_action_28 = 2131361829;
    public static final int accessibility_custom_action_29 = 2131361830;
    public static final int accessibility_custom_action_3 = 2131361831;
    public static final int accessibility_custom_action_30 = 2131361832;
    public static final int accessibility_custom_action_31 = 2131361833;
    public static final int accessibility_custom_action_4 = 2131361834;
    public static final int accessibility_custom_action_5 = 2131361835;
    public static final int accessibility_custom_action_6 = 2131361836;
    public static final int accessibility_custom_action_7 = 2131361837;
    public static final int accessibility_custom_action_8 = 2131361838;
    public static final int accessibility_custom_action_9 = 2131361839;
    /**
     * The values jump from 2131361839 to 2131361855, and action_divider skips 2131361856, so a
     * value cannot be inferred from its position in the list.
     */
    public static final int action_container = 2131361855;
    public static final int action_divider = 2131361857;
    public static final int action_image = 2131361858;
    public static final int action_text = 2131361864;
    public static final int actions = 2131361865;
    public static final int async = 2131361903;
    public static final int blocking = 2131361920;
    public static final int centerCrop = 2131361943;
    public static final int chronometer = 2131361953;
    public static final int dialog_button = 2131362019;
    public static final int fitCenter = 2131362076;
    public static final int fitXY = 2131362080;
    public static final int forever = 2131362087;
    public static final int fragment_container_view_tag = 2131362089;
    public static final int icon = 2131362196;
    public static final int icon_group = 2131362198;
    public static final int info = 2131362206;
    public static final int italic = 2131362212;
    /**
     * line1 and line3 hold consecutive values, 2131362226 and 2131362227; no field named line2
     * sits between them.
     */
    public static final int line1 = 2131362226;
    public static final int line3 = 2131362227;
    public static final int normal = 2131362327;
    public static final int notification_background = 2131362328;
    public static final int notification_main_column = 2131362329;
    public static final int notification_main_column_container = 2131362330;
    public static final int right_icon = 2131362418;
    public static final int right_side = 2131362419;
    public static final int special_effects_controller_view_tag = 2131362514;
    /**
     * The tag_ run, from tag_accessibility_actions to tag_window_insets_animation_callback, has no
     * gaps: thirteen values from 2131362554 to 2131362566.
     */
    public static final int tag_accessibility_actions = 2131362554;
    public static final int tag_accessibility_clickable_spans = 2131362555;
    public static final int tag_accessibility_heading = 2131362556;
    public static final int tag_accessibility_pane_title = 2131362557;
    public static final int tag_on_apply_window_listener = 2131362558;
    public static final int tag_on_receive_content_listener = 2131362559;
    public static final int tag_on_receive_content_mime_types = 2131362560;
    public static final int tag_screen_reader_focusable = 2131362561;
    public static final int tag_state_description = 2131362562;
    public static final int tag_transition_group = 2131362563;
    public static final int tag_unhandled_key_event_manager = 2131362564;
    public static final int tag_unhandled_key_listeners = 2131362565;
    public static final int tag_window_insets_animation_callback = 2131362566;
    public static final int text = 2131362569;
    public static final int text2 = 2131362570;
    public static final int time = 2131362592;
    public static final int title = 2131362593;
    public static final int view_tree_lifecycle_owner = 2131362644;
    public static final int view_tree_saved_state_registry_owner = 2131362646;
    public static final int view_tree_view_model_store_owner = 2131362647;
    public static final int visible_removing_fragment_view_tag = 2131362649;
    /**
     * zxing_back_button is the last field initialized in its declaration; the twelve fields after
     * it take 2131362674 to 2131362685 in the static block.
     */
    public static final int zxing_back_button = 2131362673;
    /**
     * A blank final assigned in a static initializer is not a constant variable, so other classes
     * read it at run time instead of copying the number, and it cannot be used as a case label in
     * a switch.
     */
    public static final int zxing_barcode_scanner;
    public static final int zxing_barcode_surface;
    public static final int zxing_camera_closed;
    public static final int zxing_camera_error;
    public static final int zxing_decode;
    public static final int zxing_decode_failed;
    public static final int zxing_decode_succeeded;
    public static final int zxing_possible_result_points;
    public static final int zxing_preview_failed;
    public static final int zxing_prewiew_size_ready;
    public static final int zxing_status_view;
    public static final int zxing_viewfinder_view;

    static {
        // Each blank final must be assigned exactly once here or the class does not compile; the
        // assignments follow the declaration order, one value apart.
        zxing_barcode_scanner = 2131362674;
        zxing_barcode_surface = 2131362675;
        zxing_camera_closed = 2131362676;
        zxing_camera_error = 2131362677;
        zxing_decode = 2131362678;
        zxing_decode_failed = 2131362679;
        zxing_decode_succeeded = 2131362680;
        zxing_possible_result_points = 2131362681;
        zxing_preview_failed = 2131362682;
        zxing_prewiew_size_ready = 2131362683;
        zxing_status_view = 2131362684;
        zxing_viewfinder_view = 2131362685;
    }
}
