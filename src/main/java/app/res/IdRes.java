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
}
