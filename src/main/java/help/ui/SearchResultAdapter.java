package help.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.res.LayoutRes;

import support.FaqResult;

/**
 * One text row per FAQ found. The click handler gets the FAQ's id from the view tag.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {
    public List<FaqResult> items;
    public View.OnClickListener clickListener;

    public SearchResultAdapter(List<FaqResult> results,
                           View.OnClickListener onClickListener) {
        items = results;
        clickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        FaqResult item = items.get(position);
        holder.textView.setText(item.title);
        // The tag carries the FAQ's id, not the position, so a click still names the right FAQ
        // after the list is reordered.
        holder.textView.setTag(item.id);
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.hs_simple_recycler_view_item, parent, false);
        // The listener is set once at creation; recycled rows keep it because it is the same
        // shared listener.
        textView.setOnClickListener(clickListener);
        return new ResultHolder(textView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ResultHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ResultHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
