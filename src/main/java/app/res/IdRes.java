package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The view ids the support screens look up.
 */
public final class IdRes {
    public static final int contact_us_view = R.id.contact_us_view;
    public static final int contact_us_hint_text = R.id.contact_us_hint_text;
    public static final int report_issue = R.id.report_issue;
    public static final int no_faqs_view = R.id.no_faqs_view;
    public static final int search_list_footer_divider = R.id.search_list_footer_divider;
    public static final int send_anyway_button = R.id.send_anyway_button;
    public static final int hs__smart_intent_text_View = R.id.hs__smart_intent_text_View;
    public static final int hs__smart_intent_next_icon_view = R.id.hs__smart_intent_next_icon_view;
    public static final int hs__smart_intent_title_text_View = R.id.hs__smart_intent_title_text_View;
    public static final int hs__si_scrollable_view_container = R.id.hs__si_scrollable_view_container;
    public static final int hs__si_background_dim_view = R.id.hs__si_background_dim_view;
    public static final int hs__si_header_collapsed_view_container = R.id.hs__si_header_collapsed_view_container;
    public static final int hs__si_collapsed_shadow = R.id.hs__si_collapsed_shadow;
    public static final int hs__si_header_collapsed_text = R.id.hs__si_header_collapsed_text;
    public static final int hs__si_header_expand_button = R.id.hs__si_header_expand_button;
    public static final int hs__si_header_expanded_view_container = R.id.hs__si_header_expanded_view_container;
    public static final int hs__si_header_expanded_shadow = R.id.hs__si_header_expanded_shadow;
    public static final int hs__si_header_expanded_text = R.id.hs__si_header_expanded_text;
    public static final int hs__si_header_collapse_button = R.id.hs__si_header_collapse_button;
    public static final int hs__si_header_cross_button = R.id.hs__si_header_cross_button;
    public static final int hs__si_empty_search_result_view = R.id.hs__si_empty_search_result_view;
    public static final int hs__si_edit_text_view = R.id.hs__si_edit_text_view;
    public static final int hs__si_error_reply_text_view = R.id.hs__si_error_reply_text_view;
    public static final int hs__si_intents_recycler_view = R.id.hs__si_intents_recycler_view;
    public static final int hs__si_send_button_view = R.id.hs__si_send_button_view;
    public static final int hs__si_clear_search_btn = R.id.hs__si_clear_search_btn;
    public static final int hs__smart_intent_replyfooter_search_image = R.id.hs__smart_intent_replyfooter_search_image;
    public static final int hs__bottom_sheet = R.id.hs__bottom_sheet;
    public static final int action_card_image = R.id.action_card_image;
    public static final int action_card_title = R.id.action_card_title;
    public static final int admin_attach_screenshot_button = R.id.admin_attach_screenshot_button;
    public static final int admin_attachment_imageview = R.id.admin_attachment_imageview;
    public static final int admin_date_text = R.id.admin_date_text;
    public static final int admin_image_attachment_message_container = R.id.admin_image_attachment_message_container;
    public static final int admin_image_message_layout = R.id.admin_image_message_layout;
    public static final int admin_message_container = R.id.admin_message_container;
    public static final int admin_message_text = R.id.admin_message_text;
    public static final int admin_suggestion_message = R.id.admin_suggestion_message;
    public static final int admin_suggestion_message_layout = R.id.admin_suggestion_message_layout;
    public static final int admin_text_message_layout = R.id.admin_text_message_layout;
    public static final int agent_typing_container = R.id.agent_typing_container;
    public static final int attachment_container = R.id.attachment_container;
    public static final int attachment_file_name = R.id.attachment_file_name;
    public static final int attachment_file_size = R.id.attachment_file_size;
    public static final int avatar_image_view = R.id.avatar_image_view;
    public static final int divider = R.id.divider;
    public static final int download_attachment_progressbar = R.id.download_attachment_progressbar;
    public static final int download_button = R.id.download_button;
    public static final int download_progressbar_container = R.id.download_progressbar_container;
    public static final int hs_download_foreground_view = R.id.hs_download_foreground_view;
    public static final int suggestionsListStub = R.id.suggestionsListStub;
    public static final int system_message_text = R.id.system_message_text;
    public static final int user_attachment_imageview = R.id.user_attachment_imageview;
    public static final int user_date_text = R.id.user_date_text;
    public static final int user_message_container = R.id.user_message_container;
    public static final int user_message_text = R.id.user_message_text;
    public static final int user_options_container = R.id.user_options_container;
    public static final int user_text_message_layout = R.id.user_text_message_layout;
}
