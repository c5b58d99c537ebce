/*
 * Shows each option as one clickable text row in a RecyclerView. Every row view gets the same
 * click listener when it is created. Binding puts the option's text on the row and its id in the
 * view tag, so the listener reads the tag to know which option was chosen instead of relying on
 * the row's position.
 */
package help.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import support.Option;

import java.util.List;

import app.res.LayoutRes;

public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionHolder> {

    public List<Option> options;
    public View.OnClickListener clickListener;

    public OptionListAdapter(List<Option> options,
                             View.OnClickListener onClickListener) {
        this.options = options;
        clickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        Option item = options.get(position);
        holder.textView.setText(item.getText());
        // Because the tag is the option's id, a tap on a recycled row names whichever option was
        // bound to it last.
        holder.textView.setTag(item.getId());
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.hs_simple_recycler_view_item, parent, false);
        textView.setOnClickListener(clickListener);
        return new OptionHolder(textView);
    }

    @Override
    public int getItemCount() {
        // The size is read on every call, so the list must not be null, and the adapter has to be
        // notified after the list changes.
        return options.size();
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public OptionHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
