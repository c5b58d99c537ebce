package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import chat.messages.BubbleStyle;
import chat.messages.SendState;
import chat.messages.TextMessage;

/**
 * The user's text: the bubble, and under it the time, or that it is being sent, or that it was
 * not sent (a tap on a retryable one asks to send it again).
 */
public class UserTextAdapter extends BaseMessageBinder<UserTextAdapter.ViewHolder, TextMessage> {

    public UserTextAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(final ViewHolder viewHolder, TextMessage message) {
        viewHolder.messageText.setText(formatText(message.body));
        BubbleStyle style = message.getBubbleStyle();
        setUserBubbleBackground(viewHolder.messageContainer, style);
        SendState state = message.getSendState();
        if (state == SendState.SENDING) {
            viewHolder.dateText.setText(StringRes.hs__sending_msg);
            // Visibility is set on each bind because the holder may come from a row whose date
            // line was hidden.
            setVisible(viewHolder.dateText, true);
        } else if (state == SendState.UNSENT_RETRYABLE || state == SendState.UNSENT_NOT_RETRYABLE) {
            // A retryable message shows the failure text; one that cannot be retried shows the
            // not-sent text.
            viewHolder.dateText.setText(state == SendState.UNSENT_RETRYABLE ? StringRes.hs__sending_fail_msg : StringRes.hs__not_sent_msg);
            setVisible(viewHolder.dateText, true);
        } else {
            bindMessageText(viewHolder.dateText, style, message.getFormattedDate());
        }
        // The listener is reset on every bind and cleared unless the message is retryable.
        // Otherwise a recycled holder would keep the retry tap of the message it showed last.
        viewHolder.messageLayout.setOnClickListener(state != SendState.UNSENT_RETRYABLE ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // The position is read when the tap happens, not fixed at bind time, so rows
                    // that moved since binding still report where they are now.
                    actionListener.onMessageRetryClicked(viewHolder.getAdapterPosition());
                }
            }
        });
        applyTextStyle(viewHolder.messageText, null);
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_txt_user, parent, false);
        // Margins are set once, when the holder is created, not on each bind.
        setUserBubbleMargins(view.findViewById(IdRes.user_message_container).getLayoutParams());
        return new ViewHolder(view);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        public final View messageLayout;
        public final TextView messageText;
        public final TextView dateText;
        public final View messageContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            messageLayout = itemView.findViewById(IdRes.user_text_message_layout);
            messageText = itemView.findViewById(IdRes.user_message_text);
            dateText = itemView.findViewById(IdRes.user_date_text);
            messageContainer = itemView.findViewById(IdRes.user_message_container);
        }
    }
}
