package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The texts of the support screens.
 */
public final class StringRes {
    /**
     * Each field holds the id of the app's R string of the same name, so code in other packages
     * reaches the support texts through this one class. Removing or renaming a string resource
     * makes this file fail to compile.
     */
    public static final int hs__search_footer = R.string.hs__search_footer;
    public static final int hs__no_search_results_message = R.string.hs__no_search_results_message;
    public static final int hs__si_root_intent_list_item_voice_over = R.string.hs__si_root_intent_list_item_voice_over;
    public static final int hs__conversation_detail_error = R.string.hs__conversation_detail_error;
    /**
     * The values are resource ids, not text. They have to be resolved through a Context's
     * resources before anything is shown, and formatted texts still need their arguments supplied
     * there.
     */
    public static final int hs__landscape_input_validation_dialog_title = R.string.hs__landscape_input_validation_dialog_title;
    public static final int hs__picker_options_expand_header_voice_over = R.string.hs__picker_options_expand_header_voice_over;
    public static final int hs__picker_options_list_collapse_btn_voice_over = R.string.hs__picker_options_list_collapse_btn_voice_over;
    public static final int hs__picker_search_edit_back_btn_voice_over = R.string.hs__picker_search_edit_back_btn_voice_over;
    public static final int hs__picker_no_options = R.string.hs__picker_no_options;
    public static final int hs__email_required_hint = R.string.hs__email_required_hint;
    public static final int hs__description_invalid_length_error = R.string.hs__description_invalid_length_error;
    public static final int hs__invalid_description_error = R.string.hs__invalid_description_error;
    public static final int hs__invalid_email_error = R.string.hs__invalid_email_error;
    public static final int hs__username_blank_error = R.string.hs__username_blank_error;
    public static final int hs__conversation_started_message = R.string.hs__conversation_started_message;
    public static final int hs__conversation_publish_id = R.string.hs__conversation_publish_id;
    public static final int hs__conversation_redacted_msg = R.string.hs__conversation_redacted_msg;
    public static final int hs__cr_msg = R.string.hs__cr_msg;
    public static final int hs__image_downloaded_voice_over = R.string.hs__image_downloaded_voice_over;
    public static final int hs__image_downloading_voice_over = R.string.hs__image_downloading_voice_over;
    public static final int hs__image_not_downloaded_voice_over = R.string.hs__image_not_downloaded_voice_over;
    public static final int hs__not_sent_msg = R.string.hs__not_sent_msg;
    public static final int hs__sending_fail_msg = R.string.hs__sending_fail_msg;
    public static final int hs__sending_msg = R.string.hs__sending_msg;
    public static final int hs__user_redacted_msg = R.string.hs__user_redacted_msg;
    public static final int hs__chat_hint = R.string.hs__chat_hint;
    public static final int hs__csat_submit_toast = R.string.hs__csat_submit_toast;
    public static final int hs__date_input_validation_error = R.string.hs__date_input_validation_error;
    public static final int hs__email_input_validation_error = R.string.hs__email_input_validation_error;
    public static final int hs__jump_button_voice_over = R.string.hs__jump_button_voice_over;
    public static final int hs__jump_button_with_new_message_voice_over = R.string.hs__jump_button_with_new_message_voice_over;
    /**
     * The landscape texts have ids of their own, separate from their portrait counterparts above.
     * A wording change to one of them leaves the other untouched unless both resources are edited.
     */
    public static final int hs__landscape_date_input_validation_error = R.string.hs__landscape_date_input_validation_error;
    public static final int hs__landscape_email_input_validation_error = R.string.hs__landscape_email_input_validation_error;
    public static final int hs__landscape_number_input_validation_error = R.string.hs__landscape_number_input_validation_error;
    public static final int hs__network_reconnecting_error = R.string.hs__network_reconnecting_error;
    public static final int hs__no_internet_error = R.string.hs__no_internet_error;
    public static final int hs__number_input_validation_error = R.string.hs__number_input_validation_error;
    public static final int hs__conversation_header = R.string.hs__conversation_header;
    public static final int hs__help_header = R.string.hs__help_header;
    public static final int hs__attach_screenshot_btn = R.string.hs__attach_screenshot_btn;
}
