package app.res;

import com.lorvelio.android.monitor1.R;

/**
 * The layouts of the support screens.
 */
public final class LayoutRes {
    /**
     * Each field holds the R.layout id of the same name. The names must match the layout resource
     * names exactly, so renaming one means renaming the layout file too.
     */
    public static final int hs__simple_list_item_1 = R.layout.hs__simple_list_item_1;
    /**
     * Single underscore after "hs", as the resource is named.
     */
    public static final int hs_simple_recycler_view_item = R.layout.hs_simple_recycler_view_item;
    public static final int hs__search_list_footer = R.layout.hs__search_list_footer;
    public static final int hs__search_result_header = R.layout.hs__search_result_header;
    public static final int hs__search_result_footer = R.layout.hs__search_result_footer;
    public static final int hs__list_item_smart_intent = R.layout.hs__list_item_smart_intent;
    public static final int hs__list_item_leaf_intent = R.layout.hs__list_item_leaf_intent;
    public static final int hs__list_item_search_intent = R.layout.hs__list_item_search_intent;
    public static final int hs__smart_intents_container = R.layout.hs__smart_intents_container;
    public static final int hs__bottomsheet_wrapper = R.layout.hs__bottomsheet_wrapper;
    public static final int hs__msg_action_card = R.layout.hs__msg_action_card;
    /**
     * The name is spelled as the resource's own and must stay as R names it.
     */
    public static final int hs__msg_admin_suggesstion_item = R.layout.hs__msg_admin_suggesstion_item;
    public static final int hs__msg_admin_suggesstions_container = R.layout.hs__msg_admin_suggesstions_container;
    public static final int hs__msg_agent_typing = R.layout.hs__msg_agent_typing;
    public static final int hs__msg_attachment_generic = R.layout.hs__msg_attachment_generic;
    public static final int hs__msg_attachment_image = R.layout.hs__msg_attachment_image;
    public static final int hs__msg_option_button = R.layout.hs__msg_option_button;
    public static final int hs__msg_options_user = R.layout.hs__msg_options_user;
    public static final int hs__msg_request_screenshot = R.layout.hs__msg_request_screenshot;
    public static final int hs__msg_screenshot_user = R.layout.hs__msg_screenshot_user;
    public static final int hs__msg_system_text = R.layout.hs__msg_system_text;
    public static final int hs__msg_txt_admin = R.layout.hs__msg_txt_admin;
    public static final int hs__msg_txt_user = R.layout.hs__msg_txt_user;
    public static final int hs__section_divider = R.layout.hs__section_divider;
    public static final int hs__picker_layout = R.layout.hs__picker_layout;
    public static final int hs__conversation_fragment = R.layout.hs__conversation_fragment;
    public static final int hs__form_activity = R.layout.hs__form_activity;
    public static final int hs__faq_fragment = R.layout.hs__faq_fragment;
    public static final int hs__new_conversation_fragment = R.layout.hs__new_conversation_fragment;
    public static final int hs__user_setup_fragment = R.layout.hs__user_setup_fragment;
    public static final int hs__dynamic_form_fragment = R.layout.hs__dynamic_form_fragment;
}
