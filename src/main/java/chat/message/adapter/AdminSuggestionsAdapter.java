/*
 * Binds a FaqListMessage as an optional admin text bubble followed by a table of tappable FAQ
 * suggestions. bindView first fills the bubble through bindMessageBubble. It then rebuilds the
 * table from message.faqs, alternating a suggestion row and a divider row, and finally sets the
 * date line and accessibility text. Taps on a suggestion and on links in the bubble both report to
 * the adapter's actionListener, which is read when the event happens.
 */
package chat.message.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.views.CircleImageView;

import chat.messages.BubbleStyle;
import chat.messages.FaqListMessage;
import chat.messages.Message;
import app.res.Attr;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;
import util.DrawableTintUtils;
import util.StringUtils;
import util.TextStyler;

public class AdminSuggestionsAdapter extends BaseMessageBinder<AdminSuggestionsAdapter.SuggestionsViewHolder, FaqListMessage> {

    public AdminSuggestionsAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(SuggestionsViewHolder viewHolder, final FaqListMessage message) {
        bindMessageBubble(viewHolder, message);
        // Holders are reused, so rows from the previous bind are cleared before rebuilding;
        // without this the table would grow on every bind.
        viewHolder.suggestionsTable.removeAllViews();

        // tr tracks the most recently added divider row and stays null if message.faqs is empty.
        // With 3 FAQs the loop adds 6 rows, and removing tr afterwards leaves 5.
        TableRow tr = null;
        for (final FaqListMessage.FaqItem faq : message.faqs) {
            // Inflated with a null parent, so layout params declared on the item's root are not
            // applied; the TableRow it is added to lays it out instead.
            View faqView = LayoutInflater.from(context).inflate(LayoutRes.hs__msg_admin_suggesstion_item, null);
            TextView textView = faqView.findViewById(IdRes.admin_suggestion_message);
            // The row text is the FAQ's title; a tap passes the title and content.
            textView.setText(faq.title);

            // Index 2 of the relative compound drawables is the end drawable, which is tinted with
            // the suggestion arrow color attribute.
            Drawable rightArrow = textView.getCompoundDrawablesRelative()[2];
            DrawableTintUtils.tint(context, rightArrow, Attr.hs__adminFaqSuggestionArrowColor);

            TableRow faqRow = new TableRow(context);
            faqRow.addView(faqView);

            View sectionDividerView = LayoutInflater.from(context).inflate(LayoutRes.hs__section_divider, null);
            sectionDividerView.findViewById(IdRes.divider)
                    .setBackgroundColor(DrawableTintUtils.getThemeColor(context, Attr.hs__contentSeparatorColor));
            tr = new TableRow(context);
            tr.addView(sectionDividerView);
            viewHolder.suggestionsTable.addView(faqRow);
            viewHolder.suggestionsTable.addView(tr);

            faqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the link callbacks, a tap with no listener attached is dropped.
                    if (actionListener != null) {
                        actionListener.onSuggestionSelected(message, faq.title, faq.content);
                    }
                }
            });
        }
        // Drop the divider after the last suggestion.
        viewHolder.suggestionsTable.removeView(tr);

        // Visibility is set before the text, and the text is written only when the date is shown,
        // so a hidden date view can keep old text.
        BubbleStyle bubbleStyle = message.getBubbleStyle();
        setVisible(viewHolder.dateText, bubbleStyle.isDateVisible());
        if (bubbleStyle.isDateVisible()) {
            viewHolder.dateText.setText(message.getFormattedDate());
        }

        // The suggestion layout carries the message's accessibility description, and
        // bindMessageBubble gives the same description to the bubble container.
        viewHolder.suggestionLayout.setContentDescription(getVoiceOverDescription(message));
    }

    /**
     * Shows the body bubble only for a non-empty body. With an empty body the container is hidden
     * and nothing else in the bubble is bound, including the avatar. The bubble drawable follows
     * the rounded style, and link callbacks go through actionListener.
     */
    public final void bindMessageBubble(SuggestionsViewHolder viewHolder, final Message message) {
        if (StringUtils.isEmpty(message.body)) {
            viewHolder.messageContainer.setVisibility(View.GONE);
        } else {
            viewHolder.messageContainer.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(formatText(message.body));

            BubbleStyle style = message.getBubbleStyle();
            int bubble = style.isRounded() ? DrawableIds.hs__chat_bubble_rounded : DrawableIds.hs__chat_bubble_admin;

            setBubbleBackground(viewHolder.messageContainer, bubble, Attr.hs__chatBubbleAdminBackgroundColor);

            viewHolder.messageContainer.setContentDescription(getVoiceOverDescription(message));

            applyTextStyle(viewHolder.messageText, new TextStyler.LinkListener() {
                @Override
                public void onLinkClicked(String url) {
                    if (actionListener != null) {
                        actionListener.onLinkClicked(url, message);
                    }
                }

                @Override
                public void onPreviewDismissed() {
                    if (actionListener != null) {
                        actionListener.onPreviewDismissed();
                    }
                }
            });

            bindAvatar(message, viewHolder.avatarImage);
        }
    }

    @Override
    public SuggestionsViewHolder createViewHolder(ViewGroup viewGroup) {
        // Inflates with the adapter's context and attachToRoot false, leaving the RecyclerView to
        // attach the view.
        View view = LayoutInflater.from(context).inflate(LayoutRes.hs__msg_admin_suggesstions_container, viewGroup, false);
        return new SuggestionsViewHolder(view);
    }

    public final class SuggestionsViewHolder extends RecyclerView.ViewHolder {
        public final View suggestionLayout;
        public final TableLayout suggestionsTable;
        public final TextView messageText;
        public final View messageContainer;
        public final TextView dateText;
        public final CircleImageView avatarImage;

        public SuggestionsViewHolder(View view) {
            super(view);
            suggestionLayout = view.findViewById(IdRes.admin_suggestion_message_layout);
            suggestionsTable = view.findViewById(IdRes.suggestionsListStub);
            messageText = view.findViewById(IdRes.admin_message_text);
            messageContainer = view.findViewById(IdRes.admin_message_container);
            dateText = view.findViewById(IdRes.admin_date_text);
            avatarImage = view.findViewById(IdRes.avatar_image_view);
        }
    }
}
