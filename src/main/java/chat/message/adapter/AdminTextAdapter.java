/*
 * Binds a plain admin text Message into the admin text bubble layout. createViewHolder inflates
 * the layout and attaches a context-menu listener to the text once per holder. bindView then sets
 * the formatted body, bubble background, date line, accessibility text, link handling and avatar.
 * Every user action goes to the adapter's actionListener, which may be null.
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

public class AdminTextAdapter extends BaseMessageBinder<AdminTextAdapter.AdminTextViewHolder, Message> {

    public AdminTextAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(AdminTextViewHolder viewHolder, final Message message) {
        // With no body the layout is hidden and binding stops there, so no other view of a reused
        // holder is refreshed.
        if (StringUtils.isEmpty(message.body)) {
            viewHolder.messageLayout.setVisibility(View.GONE);
        } else {
            viewHolder.messageLayout.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(formatText(message.body));

            BubbleStyle style = message.getBubbleStyle();
            // The bubble background and the date line both take the message's BubbleStyle, so the
            // bubble shape and the date's visibility follow that style.
            setAdminBubbleBackground(viewHolder.messageContainer, style);
            bindMessageText(viewHolder.dateText, style, message.getFormattedDate());

            viewHolder.messageLayout.setContentDescription(getVoiceOverDescription(message));

            // A new listener capturing this message is built on every bind, so link callbacks
            // report the message now shown and not one from an earlier bind of the reused holder.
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
    public AdminTextViewHolder createViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.hs__msg_txt_admin, viewGroup, false);
        AdminTextViewHolder holder = new AdminTextViewHolder(view);
        // Registering here keeps it to one listener per holder, because bindView runs again each
        // time the holder is reused.
        holder.registerContextMenu();
        return holder;
    }

    public final class AdminTextViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public final View messageLayout;
        public final TextView messageText;
        public final TextView dateText;
        public final View messageContainer;
        public final CircleImageView avatarImage;

        public AdminTextViewHolder(View itemView) {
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
            // Without an actionListener the callback adds nothing to the menu. Otherwise it passes
            // on the displayed, formatted text of the view that raised the menu.
            if (actionListener != null) {
                TextView textView = (TextView) view;
                actionListener.onCreateContextMenu(menu, textView.getText().toString());
            }
        }
    }
}
