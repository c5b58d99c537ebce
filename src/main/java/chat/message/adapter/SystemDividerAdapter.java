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
import chat.messages.SenderDivider;

/**
 * A line between the messages of different senders.
 */
public class SystemDividerAdapter extends BaseMessageBinder<SystemDividerAdapter.ViewHolder, SenderDivider> {

    public SystemDividerAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, SenderDivider message) {
        // The divider shows no text; dayText only becomes its content description for screen
        // readers.
        viewHolder.itemView.setContentDescription(message.dayText);
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__section_divider, parent, false));
    }

    /**
     * Holds no views, since bindView touches only itemView.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
