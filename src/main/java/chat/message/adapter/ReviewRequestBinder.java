/*
 * Binds a review-request row: a fixed prompt in an admin-styled bubble, an optional date, an
 * avatar and a review button. The button is shown unless the message is already reviewed, and it
 * is clickable only when review is enabled. A click reports the message through the inherited
 * actionListener.
 */
package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.views.CircleImageView;

import com.lorvelio.android.monitor1.R;
import chat.messages.BubbleStyle;
import chat.messages.ReviewRequestMessage;

public class ReviewRequestBinder extends BaseMessageBinder<ReviewRequestBinder.ReviewRequestViewHolder, ReviewRequestMessage> {

    public ReviewRequestBinder(Context context) {
        super(context);
    }

    @Override
    public void bindView(final ReviewRequestViewHolder viewHolder, final ReviewRequestMessage message) {
        // The text comes from a string resource, not from the message body, so every request shows
        // the same prompt.
        viewHolder.messageText.setText(R.string.hs__review_request_message);

        if (message.reviewed) {
            viewHolder.reviewButton.setVisibility(View.GONE);
        } else {
            viewHolder.reviewButton.setVisibility(View.VISIBLE);
        }

        BubbleStyle bubbleStyle = message.getBubbleStyle();
        setAdminBubbleBackground(viewHolder.bubbleView, bubbleStyle);
        // The date is formatted only when it will be shown; a hidden date view keeps its old text
        // but is GONE.
        if (bubbleStyle.isDateVisible()) {
            viewHolder.dateText.setText(message.getFormattedDate());
        }
        setVisible(viewHolder.dateText, bubbleStyle.isDateVisible());

        // The else branch clears any listener left by an earlier message bound to this recycled
        // holder. When reviewed is false but reviewEnabled is also false, the button is visible
        // but does nothing.
        if (message.reviewEnabled) {
            viewHolder.reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onReviewRequestClicked(message);
                    }
                }
            });
        } else {
            viewHolder.reviewButton.setOnClickListener(null);
        }
        // The spoken description is built from the message body and author name, not from the
        // prompt shown on screen.
        viewHolder.container.setContentDescription(getVoiceOverDescription(message));
        bindAvatar(message, viewHolder.avatarView);
    }

    @Override
    public ReviewRequestViewHolder createViewHolder(ViewGroup parent) {
        final int layoutId = R.layout.hs__msg_review_request;
        final View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ReviewRequestViewHolder(v);
    }

    public final class ReviewRequestViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView messageText;
        public final Button reviewButton;
        public final TextView dateText;
        public final View bubbleView;
        public final CircleImageView avatarView;

        public ReviewRequestViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.admin_review_message_layout);
            messageText = itemView.findViewById(R.id.review_request_message);
            reviewButton = itemView.findViewById(R.id.review_request_button);
            dateText = itemView.findViewById(R.id.review_request_date);
            bubbleView = itemView.findViewById(R.id.review_request_message_container);
            avatarView = itemView.findViewById(R.id.avatar_image_view);
        }
    }
}
