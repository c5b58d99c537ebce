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
import chat.messages.QuaraToMessage;
import util.StringUtils;

/**
 * The question the user picked on the smart-intent sheet, shown as their message.
 */
public class UserQuaraToAdapter extends BaseMessageBinder<UserTextAdapter.ViewHolder, QuaraToMessage> {
    public final UserTextAdapter textAdapter;

    public UserQuaraToAdapter(Context context) {
        super(context);
        textAdapter = new UserTextAdapter(context);
    }

    @Override
    public void bindView(UserTextAdapter.ViewHolder viewHolder, QuaraToMessage message) {
        // Shares this binder's listener before delegating, so taps set up in the delegated bind
        // reach it.
        textAdapter.setActionListener(actionListener);
        textAdapter.bindView(viewHolder, message);
        // Runs after the delegate so the joined intents replace its text, e.g. [A, B] becomes "A >
        // B".
        viewHolder.messageText.setText(StringUtils.join(" > ", message.intents));
    }

    @Override
    public UserTextAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        return textAdapter.createViewHolder(parent);
    }
}
