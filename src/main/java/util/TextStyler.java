package util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Text size, typeface and colours of message texts, and their links.
 */
public class TextStyler {
    /**
     * How a text is shown.
     */
    public interface Style {
    }

    /**
     * A style whose links are live: taps on them are reported.
     */
    public interface LinkListener extends Style {
        void onLinkClicked(String url);

        void onPreviewDismissed();
    }

    public static void setTextSize(TextView view, int sp, Style style) {
        // Size is in sp, so it follows the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Null arguments leave that part of the text as it is. With a LinkListener, web addresses,
     * emails and phone numbers in the text become links reported to it.
     */
    public static void applyStyle(TextView view, Typeface typeface, Integer textColor, Integer linkColor, Integer textStyle, Style style) {
        if (typeface != null) {
            // A null textStyle means Typeface.NORMAL.
            view.setTypeface(typeface, textStyle == null ? Typeface.NORMAL : textStyle);
        }
        if (textColor != null) {
            view.setTextColor(textColor);
        }
        if (linkColor != null) {
            view.setLinkTextColor(linkColor);
        }
        if (style instanceof LinkListener) {
            final LinkListener listener = (LinkListener) style;
            // Links are added to a copy; the view's text is replaced only when Linkify found some.
            Spannable text = new SpannableString(view.getText());
            if (Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
                for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    // Each span is replaced by one with the same URL and range that reports the
                    // tap instead of opening the link.
                    text.removeSpan(span);
                    text.setSpan(new URLSpan(span.getURL()) {
                        @Override
                        public void onClick(View widget) {
                            listener.onLinkClicked(getURL());
                        }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                view.setText(text);
                // Without LinkMovementMethod, taps on the spans are not delivered.
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
