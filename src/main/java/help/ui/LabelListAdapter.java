/*
 * Shows each form item as one clickable text row in a RecyclerView, with a single shared click
 * listener attached to every row view when it is created. Binding sets the row text from the
 * item's string resource when it has one, otherwise from its plain label, and stores the row's
 * adapter position in the view tag so the listener can tell which item was tapped.
 */
package help.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.res.LayoutRes;

import form.FormItem;

public class LabelListAdapter extends RecyclerView.Adapter<LabelListAdapter.LabelHolder> {

    public List<FormItem> items;
    public View.OnClickListener clickListener;

    public LabelListAdapter(List<FormItem> items, View.OnClickListener onClickListener) {
        this.items = items;
        clickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        FormItem item = items.get(position);
        String labelText;
        // A resource id of 0 means the item has no string resource, so the plain label is shown
        // instead.
        if (item.getLabelResId() != 0) {
            labelText = holder.textView.getResources().getString(item.getLabelResId());
        } else {
            labelText = item.getLabel();
        }
        holder.textView.setText(labelText);
        // The tag holds the position at bind time, so it changes only when the row is bound again.
        holder.textView.setTag(position);
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.hs__simple_list_item_1, parent, false);
        textView.setOnClickListener(clickListener);
        return new LabelHolder(textView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LabelHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public LabelHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
