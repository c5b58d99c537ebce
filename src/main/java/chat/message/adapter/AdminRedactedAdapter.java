/*
 * Binds an admin Message whose text is shown in a muted style inside the admin text bubble layout.
 * createViewHolder inflates the layout and hooks a context menu onto the message text once per
 * holder. bindView fills the bubble, date, accessibility text, link handling and avatar. Link
 * taps, preview dismissals and context-menu requests go to the adapter's actionListener, which is
 * read when each event fires.
 */
package chat.message.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.views.CircleImageView;

import chat.messages.BubbleStyle;
import chat.messages.Message;
import app.res.IdRes;
import app.res.LayoutRes;
import util.StringUtils;
import util.TextStyler;

public class AdminRedactedAdapter extends BaseMessageBinder<AdminRedactedAdapter.AdminRedactedViewHolder, Message> {

    public AdminRedactedAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(AdminRedactedViewHolder viewHolder, final Message message) {
        // An empty body hides the whole layout and skips every other step, so a reused holder
        // keeps its old contents, hidden.
        if (StringUtils.isEmpty(message.body)) {
            viewHolder.messageLayout.setVisibility(View.GONE);
        } else {
            viewHolder.messageLayout.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(addTrailingSpace(formatText(message.body)));
            applyMutedStyle(viewHolder.messageText);

            BubbleStyle style = message.getBubbleStyle();
            setAdminBubbleBackground(viewHolder.messageContainer, style);
            bindMessageText(viewHolder.dateText, style, message.getFormattedDate());

            viewHolder.messageLayout.setContentDescription(getVoiceOverDescription(message));

            // actionListener is checked on each callback rather than at bind time, so a listener
            // attached or removed after binding is honored. With none attached, link taps and
            // preview dismissals are dropped.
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
    public AdminRedactedViewHolder createViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.hs__msg_txt_admin, viewGroup, false);
        AdminRedactedViewHolder holder = new AdminRedactedViewHolder(view);
        // The context menu listener is attached here rather than in bindView because the holder
        // and its TextView are reused across many binds.
        holder.registerContextMenu();
        return holder;
    }

    /**
     * The holder is a non-static inner class so its context-menu callback can read the owning
     * adapter's actionListener.
     */
    public final class AdminRedactedViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public final View messageLayout;
        public final TextView messageText;
        public final TextView dateText;
        public final View messageContainer;
        public final CircleImageView avatarImage;

        public AdminRedactedViewHolder(View itemView) {
            super(itemView);
            messageLayout = itemView.findViewById(IdRes.admin_text_message_layout);
            messageText = itemView.findViewById(IdRes.admin_message_text);
            dateText = itemView.findViewById(IdRes.admin_date_text);
            messageContainer = itemView.findViewById(IdRes.admin_message_container);
            avatarImage = itemView.findViewById(IdRes.avatar_image_view);
        }

        public void registerContextMenu() {
            messageText.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is offered only when an actionListener exists. It receives the text as
            // displayed, which is the output of formatText and addTrailingSpace, not the raw
            // message body.
            if (actionListener != null) {
                TextView textView = (TextView) view;
                actionListener.onCreateContextMenu(menu, textView.getText().toString());
            }
        }
    }
}
