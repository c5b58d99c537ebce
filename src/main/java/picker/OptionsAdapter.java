package picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.chat.adapter.ConversationPresenter;
import app.res.LayoutRes;
import forms.FormState.Option;

/**
 * The options of the picker sheet, one text row each; a tap picks the option.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {
    public final List<Option> options;
    public final ConversationPresenter presenter;

    public OptionsAdapter(List<Option> options, ConversationPresenter presenter) {
        // Copies the list, so updateOptions never clears the list the caller passed.
        this.options = new ArrayList<>(options);
        this.presenter = presenter;
    }

    /** Shows the given options in place of the current ones (a search result). */
    public void updateOptions(List<Option> newOptions) {
        options.clear();
        options.addAll(newOptions);
        notifyDataSetChanged();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root view must be a TextView, or this cast throws.
        return new OptionHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.hs_simple_recycler_view_item, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        final Option option = options.get(position);
        holder.textView.setText(option.text);
        // The listener holds the option bound at this position; a rebind replaces it.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onOptionSelected(option, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public OptionHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
