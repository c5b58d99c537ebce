/*
 * Shows the bottom footer of a conversation list for one MessageMarker value. bindFooter turns the
 * marker into visibility flags and applies them to a FooterViewHolder's message text,
 * new-conversation button, CSAT rating view and reason text. Each holder is both the button's
 * click listener and the CSAT view's listener. It forwards each event to the adapter's listener
 * field, which is read at event time, so one setListener call also covers holders built earlier.
 */
package chat.message.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.widget.CSATView;

import com.lorvelio.android.monitor1.R;
import compat.ContextDrawables;
import chat.messages.MessageMarker;
import util.DrawableTintUtils;

public class FooterAdapter {
    public Context context;
    /**
     * May be null; each holder callback checks it before forwarding.
     */
    public FooterListener listener;

    public FooterAdapter(Context context) {
        this.context = context;
    }

    public void bindFooter(FooterViewHolder vh, MessageMarker marker) {
        boolean show = true;
        boolean showMessage = false;
        boolean showNewConversationButton = false;
        boolean showCsat = false;
        boolean showArchivalMessage = false;
        boolean showAuthorMismatch = false;
        // Default text, kept by START_NEW_CONVERSATION and by any marker the switch does not name.
        String messageText = context.getResources().getString(R.string.hs__conversation_end_msg);
        // Maps the marker to flags. For example, CSAT_RATING turns on the message, the button and
        // CSAT. ARCHIVAL_MESSAGE and AUTHOR_MISMATCH show the button plus a reason line, and
        // REDACTED_STATE shows the button alone. A null marker throws here.
        switch (marker) {
            case NONE: {
                show = false;
                break;
            }
            case CONVERSATION_ENDED_MESSAGE: {
                showMessage = true;
                messageText = context.getResources().getString(R.string.hs__confirmation_footer_msg);
                break;
            }
            case START_NEW_CONVERSATION: {
                showMessage = true;
                showNewConversationButton = true;
                break;
            }
            case REJECTED_MESSAGE: {
                messageText = context.getResources().getString(R.string.hs__conversation_rejected_status);
                showMessage = true;
                showNewConversationButton = true;
                break;
            }
            case CSAT_RATING: {
                messageText = context.getResources().getString(R.string.hs__confirmation_footer_msg);
                showMessage = showNewConversationButton = showCsat = true;
                break;
            }
            case ARCHIVAL_MESSAGE: {
                showNewConversationButton = showArchivalMessage = true;
                break;
            }
            case AUTHOR_MISMATCH: {
                showNewConversationButton = showAuthorMismatch = true;
                break;
            }
            case REDACTED_STATE: {
                showNewConversationButton = true;
                break;
            }
            default: {
                showMessage = true;
                break;
            }
        }
        if (show) {
            vh.root.setVisibility(View.VISIBLE);
        } else {
            vh.root.setVisibility(View.GONE);
            // This early return for NONE leaves the child views as an earlier bind left them; they
            // are hidden only through the root.
            return;
        }
        if (showMessage) {
            vh.messageText.setText(messageText);
            vh.messageText.setVisibility(View.VISIBLE);
        } else {
            vh.messageText.setVisibility(View.GONE);
        }
        if (showNewConversationButton) {
            vh.newConversationLayout.setVisibility(View.VISIBLE);
            // The holder itself handles the click and forwards it as onNewConversationClick.
            vh.newConversationButton.setOnClickListener(vh);
        } else {
            vh.newConversationLayout.setVisibility(View.GONE);
            vh.newConversationLayout.setOnClickListener(null);
        }
        if (showCsat) {
            vh.csatView.setVisibility(View.VISIBLE);
            // Registering the holder sends the CSAT view's shown, cancelled and submitted events
            // on to listener.
            vh.csatView.setCSATListener(vh);
        } else {
            // dismiss() is called on the CSAT view before hiding it, every time the marker does not
            // show CSAT.
            vh.csatView.dismiss();
            vh.csatView.setVisibility(View.GONE);
            vh.csatView.setCSATListener(null);
        }
        // Archival wins when both reason flags are set, though no case in the switch sets both.
        if (showArchivalMessage) {
            vh.reasonText.setVisibility(View.VISIBLE);
            vh.reasonText.setText(R.string.hs__issue_archival_message);
        } else if (showAuthorMismatch) {
            vh.reasonText.setVisibility(View.VISIBLE);
            vh.reasonText.setText(R.string.hs__new_conversation_footer_generic_reason);
        } else {
            vh.reasonText.setVisibility(View.GONE);
        }
    }

    public FooterViewHolder createViewHolder(ViewGroup parent) {
        int layoutRes = R.layout.hs__messages_list_footer;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new FooterViewHolder(v);
    }

    public void setListener(FooterListener listener) {
        this.listener = listener;
    }

    public interface FooterListener {
        void onCsatShown();
        void onCsatCancelled();
        void onCsatSubmitted(int score, String feedback);
        void onNewConversationClick();
    }

    /**
     * A non-static inner class, so its callbacks read the outer adapter's listener and context
     * directly.
     */
    public final class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CSATView.CSATListener {

        public final View root;
        public final TextView messageText;
        public final LinearLayout newConversationLayout;
        public final Button newConversationButton;
        public final CSATView csatView;
        public final TextView reasonText;

        public FooterViewHolder(View root) {
            super(root);
            this.root = root;
            messageText = root.findViewById(R.id.footer_message);
            newConversationLayout = root.findViewById(R.id.hs__new_conversation);
            newConversationButton = root.findViewById(R.id.hs__new_conversation_btn);
            csatView = root.findViewById(R.id.csat_view_layout);
            reasonText = root.findViewById(R.id.hs__new_conversation_footer_reason);
            setupNewConversationButton();
        }

        /**
         * The drawable must be a GradientDrawable or the cast throws. It gets a 1dp stroke in
         * colorAccent and a fill from hs__footerPromptBackground, then is wrapped with 4dp
         * horizontal and 6dp vertical insets. At a density of 2 that is a 2px stroke with 8px and
         * 12px insets, with each value truncated by its int cast.
         */
        public final void setupNewConversationButton() {
            // bordered background with insets
            GradientDrawable shape = (GradientDrawable) ContextDrawables.getDrawable(getContext(), R.drawable.hs__button_with_border);
            shape.setStroke(
                    (int) DrawableTintUtils.dpToPx(getContext(), 1f),
                    DrawableTintUtils.getThemeColor(getContext(), R.attr.colorAccent)
            );
            shape.setColor(DrawableTintUtils.getThemeColor(getContext(), R.attr.hs__footerPromptBackground));
            int insetH = (int) DrawableTintUtils.dpToPx(getContext(), 4f);
            int insetV = (int) DrawableTintUtils.dpToPx(getContext(), 6f);
            InsetDrawable insetDrawable = new InsetDrawable(shape, insetH, insetV, insetH, insetV);

            newConversationButton.setBackground(insetDrawable);
        }

        @Override
        public void onCsatShown() {
            if (listener != null) {
                listener.onCsatShown();
            }
        }

        @Override
        public void onCsatCancelled() {
            if (listener != null) {
                listener.onCsatCancelled();
            }
        }

        @Override
        public void onCsatSubmitted(int score, String feedback) {
            if (listener != null) {
                listener.onCsatSubmitted(score, feedback);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNewConversationClick();
            }
        }
    }

    private Context getContext() {
        return context;
    }
}
