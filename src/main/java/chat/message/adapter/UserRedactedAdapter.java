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
import chat.messages.Message;

/**
 * A message of the user's that was removed: its bubble with a muted notice.
 */
public class UserRedactedAdapter extends BaseMessageBinder<UserTextAdapter.ViewHolder, Message> {
    public final UserTextAdapter textAdapter;

    public UserRedactedAdapter(Context context) {
        super(context);
        textAdapter = new UserTextAdapter(context);
    }

    @Override
    public void bindView(UserTextAdapter.ViewHolder viewHolder, Message message) {
        // A fixed notice replaces the body; the bubble and date still come from the message.
        viewHolder.messageText.setText(StringRes.hs__user_redacted_msg);
        applyMutedStyle(viewHolder.messageText);
        setUserBubbleBackground(viewHolder.messageContainer, message.getBubbleStyle());
        bindMessageText(viewHolder.dateText, message.getBubbleStyle(), message.getFormattedDate());
    }

    @Override
    public UserTextAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        // Holder and layout come from the plain user text binder.
        return textAdapter.createViewHolder(parent);
    }
}
