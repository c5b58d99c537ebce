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
import chat.messages.DateSeparator;

/**
 * The day the messages below were written.
 */
public class SystemDateAdapter extends BaseMessageBinder<SystemDateAdapter.ViewHolder, DateSeparator> {

    public SystemDateAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, DateSeparator message) {
        // Shows dayText exactly as given; no date formatting happens here.
        viewHolder.text.setText(message.dayText);
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_system_text, parent, false));
    }

    /**
     * Also used by the publish-id and redacted system binders, which inflate the same layout.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(IdRes.system_message_text);
        }
    }
}
