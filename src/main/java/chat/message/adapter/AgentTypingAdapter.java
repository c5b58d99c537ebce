/*
 * Creates and adjusts the view for the agent-typing indicator. onCreateViewHolder inflates the
 * layout and tints the container background once. applyAvatarMargin then shifts the container by
 * the avatar width when an avatar is shown. It does not extend BaseMessageBinder and keeps its own
 * context.
 */
package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.res.Dimen;
import app.res.IdRes;
import app.res.LayoutRes;
import theme.ResourceHelper;

public class AgentTypingAdapter {
    public Context context;

    public AgentTypingAdapter(Context context) {
        this.context = context;
    }

    public void applyAvatarMargin(AgentTypingViewHolder viewHolder, boolean showAvatar) {
        if (showAvatar) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.typingContainer.getLayoutParams();
            // Only the left margin changes, and it is set to the avatar size. getDimension returns
            // a float that the cast truncates, so 40.5 becomes 40. When showAvatar is false the
            // margins are left as they are.
            layoutParams.setMargins((int) context.getResources().getDimension(Dimen.hs__author_avatar_size),
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.hs__msg_agent_typing, viewGroup, false);
        View typingContainer = view.findViewById(IdRes.agent_typing_container);
        ResourceHelper.tintBackground(context, typingContainer.getBackground());

        return new AgentTypingViewHolder(view);
    }

    public final class AgentTypingViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout typingContainer;

        public AgentTypingViewHolder(View itemView) {
            super(itemView);
            typingContainer = itemView.findViewById(IdRes.agent_typing_container);
        }
    }
}
