/*
 * Base for the chat row binders: a subclass supplies createViewHolder to inflate its row and
 * bindView to fill that row from one message. It inherits shared helpers for bubble backgrounds,
 * margins, the avatar, visibility, text styling and spoken descriptions. Every resource, dimension
 * and theme attribute is resolved against the context given at construction. Click handlers built
 * here read actionListener when the click happens, not when the row is bound, so a listener set
 * later with setActionListener still gets clicks from rows that are already bound.
 */
package chat.message.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.views.CircleImageView;

import com.lorvelio.android.monitor1.R;
import forms.FormState;
import messages.AdminActionCardMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.BubbleStyle;
import chat.messages.FaqListMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import messages.RequestedScreenshotMessage;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import util.DrawableTintUtils;
import util.StringUtils;
import util.TextStyler;
import util.TypefaceProvider;

public abstract class BaseMessageBinder<VH extends RecyclerView.ViewHolder, M extends Message> {
    /**
     * Set through setActionListener and may be null; the click handlers here check for null before
     * use.
     */
    public MessageActionListener actionListener;
    public Context context;

    public BaseMessageBinder(Context context) {
        this.context = context;
    }

    /**
     * Passes the current typeface back with ITALIC, so the font family stays and only the style
     * changes. The alpha of 0.55 dims the whole view, background included.
     */
    public void applyMutedStyle(TextView textView) {
        // italic
        Typeface typeface = textView.getTypeface();
        textView.setTypeface(typeface, Typeface.ITALIC);
        // alpha
        textView.setAlpha(0.55f);
    }

    public abstract void bindView(VH viewHolder, M message);
    public abstract VH createViewHolder(ViewGroup parentView);

    /**
     * Newlines become <br/> first because HTML parsing treats a raw newline as whitespace; for
     * example "a\nb" becomes "a<br/>b", which parses back into a line break. toString keeps only
     * the plain characters, so entities are decoded but any spans are dropped. A null text throws
     * on replace.
     */
    public String formatText(String text) {
        return Html.fromHtml(text.replace("\n", "<br/>")).toString();
    }

    /**
     * A rounded style uses the same rounded shape for admin and user bubbles; otherwise each side
     * gets its own shape. The colour always comes from that side's theme attribute.
     */
    public void setAdminBubbleBackground(View textView, BubbleStyle style) {
        int drawableRes = style.isRounded()
                ? R.drawable.hs__chat_bubble_rounded
                : R.drawable.hs__chat_bubble_admin;
        setBubbleBackground(textView, drawableRes, R.attr.hs__chatBubbleAdminBackgroundColor);
    }

    public void setUserBubbleBackground(View textView, BubbleStyle style) {
        int drawableRes = style.isRounded()
                ? R.drawable.hs__chat_bubble_rounded
                : R.drawable.hs__chat_bubble_user;
        setBubbleBackground(textView, drawableRes, R.attr.hs__chatBubbleUserBackgroundColor);
    }

    public void setBubbleBackground(View textView, int drawableRes, int colorAttr) {
        DrawableTintUtils.setTintedBackground(context, textView, drawableRes, colorAttr);
    }

    /**
     * The layout params must be MarginLayoutParams or the cast throws.
     */
    public void setUserBubbleMargins(ViewGroup.LayoutParams lp) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
        float screenWidth = (float) (context.getResources().getDisplayMetrics().widthPixels);
        TypedValue outValue = new TypedValue();
        // Reads the ratio as a raw float value; resolveRefs set to true follows a reference to its
        // final value.
        context.getResources().getValue(R.dimen.hs__screen_to_conversation_view_ratio, outValue, true);
        float screenFraction = outValue.getFloat();

        float marginRatio = 0.2f; // 20%
        // The left margin is 20% of the conversation area width, not of the full screen width. For
        // example, a 1080px wide screen with a ratio of 0.9 gives 1080 × 0.9 × 0.2 = 194.4,
        // truncated to 194px. The top, right and bottom margins are kept.
        int marginededSize = (int) (screenWidth * screenFraction * marginRatio);

        // on the left side
        params.setMargins(marginededSize, params.topMargin, params.rightMargin, params.bottomMargin);
    }

    public void setAuthorAvatarMargins(ViewGroup.LayoutParams lp) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
        Resources r = context.getResources();
        // getDimension returns pixels for the current density, and the cast truncates. Only the
        // left margin changes, which indents the row by one avatar width.
        int leftMargin = (int) r.getDimension(R.dimen.hs__author_avatar_size);

        params.setMargins(leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
    }

    public String addTrailingSpace(String str) {
        // Appends U+00A0, a no-break space, rather than an ordinary space.
        return str + "\u00A0";
    }

    /**
     * A null or empty author name picks the format that takes only the body; otherwise the author
     * name is passed first and the body second.
     */
    public String getVoiceOverDescription(Message message) {
        final String text = message.getBody();
        final String authorName = message.getAuthorName();

        final String description;
        if (StringUtils.isEmpty(authorName)) {
            description = context.getString(R.string.hs__agent_message_voice_over, text);
        } else {
            description = context.getString(R.string.hs__agent_message_with_name_voice_over, authorName, text);
        }

        return description;
    }

    public void applyTextStyle(TextView textView, TextStyler.Style style) {
        TextStyler.setTextSize(textView, 14, style);
        TextStyler.applyStyle(textView, TypefaceProvider.getDefault(), null, null, null, style);
    }

    /**
     * There are three outcomes. With avatars disabled, the view is GONE. With avatars enabled but
     * the date hidden or the bubble rounded, the view is INVISIBLE and keeps its width, so the
     * bubble lines up with rows that do show an avatar. Otherwise the avatar is shown, loaded and
     * made clickable.
     */
    public void bindAvatar(final Message message, CircleImageView avatarView) {
        BubbleStyle style = message.getBubbleStyle();
        if (message.isAvatarEnabled()) {
            if (style.isDateVisible() && !style.isRounded()) {
                setVisible(avatarView, true);
                ChatAvatarHelper.loadAvatar(context, message, avatarView);
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onAvatarClicked(message);
                        }
                    }
                });
            } else {
                // hidden but keeps its space
                avatarView.setVisibility(View.INVISIBLE);
            }
        } else {
            setVisible(avatarView, false);
        }
    }

    /**
     * Visibility follows isDateVisible, not whether body is empty, so an empty body with the date
     * visible still shows an empty view.
     */
    public void bindText(TextView textView, BubbleStyle style, String body) {
        textView.setText(body);
        setVisible(textView, style.isDateVisible());
    }

    /**
     * Does the same as bindText; the text is set even when the view ends up GONE.
     */
    public void bindMessageText(TextView textView, BubbleStyle style, String body) {
        textView.setText(body);
        setVisible(textView, style.isDateVisible());
    }

    /**
     * false means GONE, which frees the layout space; bindAvatar sets INVISIBLE directly when the
     * space must be kept.
     */
    public void setVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setActionListener(MessageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface MessageActionListener {

        void onOptionSelected(SelectableOptionMessage message, FormState.Option option, boolean allOptionsSelected);

        void onImageClicked(ImageAttachmentMessage message);

        void onGenericAttachmentClicked(GenericAttachmentMessage message);

        void onLinkClicked(String url, Message message);

        void onAvatarClicked(Message message);

        /**
         * Identifies the row by its adapter position rather than by its message.
         */
        void onMessageRetryClicked(int position);

        void onFileAttachmentClicked(FileAttachmentMessage message);

        void onRequestAttachmentClicked(RequestedScreenshotMessage requestAttachmentMessage);

        void onCardAction(AdminActionCardMessage actionCardMessage);

        void onReviewRequestClicked(ReviewRequestMessage message);

        void onCreateContextMenu(ContextMenu menu, String body);

        void onPreviewDismissed();

        void onSuggestionSelected(FaqListMessage message, String title, String content);

        void onScreenshotClicked(ScreenshotAttachmentMessage message);
    }
}
