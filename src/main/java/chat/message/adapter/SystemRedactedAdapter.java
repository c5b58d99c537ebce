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
import messages.SystemConversationRedactedMessage;

/**
 * Says that the conversation's content was removed.
 */
public class SystemRedactedAdapter extends BaseMessageBinder<SystemDateAdapter.ViewHolder, SystemConversationRedactedMessage> {

    public SystemRedactedAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(SystemDateAdapter.ViewHolder viewHolder, SystemConversationRedactedMessage message) {
        // A fixed notice from resources; nothing from the message itself is shown.
        viewHolder.text.setText(StringRes.hs__conversation_redacted_msg);
        // Muted to match the other redacted binders.
        applyMutedStyle(viewHolder.text);
    }

    @Override
    public SystemDateAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        return new SystemDateAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_system_text, parent, false));
    }
}
