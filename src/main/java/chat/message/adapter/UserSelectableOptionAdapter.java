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
import android.widget.Button;
import android.widget.LinearLayout;

import chat.messages.SelectableOptionMessage;
import forms.FormState;

/**
 * The options of a bot's input as buttons on the user's side; a tap picks one.
 */
public class UserSelectableOptionAdapter extends BaseMessageBinder<UserSelectableOptionAdapter.ViewHolder, SelectableOptionMessage> {

    public UserSelectableOptionAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final SelectableOptionMessage message) {
        // Cleared first because holders are recycled; otherwise buttons from an earlier message
        // would stay.
        viewHolder.options.removeAllViews();
        // No option data leaves the container empty.
        if (message.option == null) {
            return;
        }
        // One button per selection, in list order; an empty list leaves no buttons.
        for (final FormState.Option option : message.option.selections) {
            Button button = (Button) LayoutInflater.from(context).inflate(LayoutRes.hs__msg_option_button, viewHolder.options, false);
            button.setText(option.text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // Every button here passes false for the last argument.
                        actionListener.onOptionSelected(message, option, false);
                    }
                }
            });
            viewHolder.options.addView(button);
        }
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_options_user, parent, false));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout options;

        public ViewHolder(View itemView) {
            super(itemView);
            options = itemView.findViewById(IdRes.user_options_container);
        }
    }
}
