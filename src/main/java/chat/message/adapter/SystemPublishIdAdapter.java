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
import messages.SystemPublishIdMessage;

/**
 * The conversation's id, for the user to quote to support.
 */
public class SystemPublishIdAdapter extends BaseMessageBinder<SystemDateAdapter.ViewHolder, SystemPublishIdMessage> {

    public SystemPublishIdAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(SystemDateAdapter.ViewHolder viewHolder, SystemPublishIdMessage message) {
        // publishId is filled into the hs__conversation_publish_id string as its format argument.
        viewHolder.text.setText(context.getString(StringRes.hs__conversation_publish_id, message.publishId));
    }

    @Override
    public SystemDateAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        // Reuses the date row's holder and layout, so both write into system_message_text.
        return new SystemDateAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_system_text, parent, false));
    }
}
