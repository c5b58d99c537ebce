/*
 * Binds a ConfirmationRejectedMessage into the admin text bubble layout. createViewHolder inflates
 * the layout and caches its views in the holder. bindView then fills them from the message and its
 * BubbleStyle, which picks the bubble shape and whether the date line shows. The displayed text
 * comes from a fixed string resource rather than from the message body.
 */
package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.views.CircleImageView;

import chat.messages.BubbleStyle;
import chat.messages.ConfirmationRejectedMessage;
import app.res.Attr;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class AdminCrMessageAdapter extends BaseMessageBinder<AdminCrMessageAdapter.AdminCrMessageViewHolder, ConfirmationRejectedMessage> {

    public AdminCrMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(AdminCrMessageViewHolder viewHolder, ConfirmationRejectedMessage message) {
        // The text is always this resource string; the message's body is not read anywhere in this
        // binder.
        viewHolder.messageText.setText(StringRes.hs__cr_msg);

        BubbleStyle style = message.getBubbleStyle();
        // A rounded style picks the rounded bubble drawable and any other style gets the plain
        // admin bubble; both are tinted with the admin bubble background color attribute.
        int bubble = style.isRounded() ? DrawableIds.hs__chat_bubble_rounded : DrawableIds.hs__chat_bubble_admin;
        setBubbleBackground(viewHolder.messageContainer, bubble, Attr.hs__chatBubbleAdminBackgroundColor);

        if (style.isDateVisible()) {
            // The date line reads "<author name>, <formatted date>". It is written only when the
            // date is visible, so a hidden date view in a reused holder may still hold text from
            // an earlier bind.
            String dateString = message.getAuthorName() + ", " + message.getFormattedDate();
            viewHolder.dateText.setText(dateString);
        }

        viewHolder.messageLayout.setContentDescription(getVoiceOverDescription(message));
        setVisible(viewHolder.dateText, style.isDateVisible());

        bindAvatar(message, viewHolder.avatarImage);
    }

    @Override
    public AdminCrMessageViewHolder createViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.hs__msg_txt_admin, viewGroup, false);
        return new AdminCrMessageViewHolder(view);
    }

    public final class AdminCrMessageViewHolder extends RecyclerView.ViewHolder {
        public final View messageLayout;
        public final TextView messageText;
        public final TextView dateText;
        public final View messageContainer;
        public final CircleImageView avatarImage;

        public AdminCrMessageViewHolder(View itemView) {
            super(itemView);
            messageLayout = itemView.findViewById(IdRes.admin_text_message_layout);
            messageText = itemView.findViewById(IdRes.admin_message_text);
            dateText = itemView.findViewById(IdRes.admin_date_text);
            messageContainer = itemView.findViewById(IdRes.admin_message_container);
            avatarImage = itemView.findViewById(IdRes.avatar_image_view);
        }
    }
}
