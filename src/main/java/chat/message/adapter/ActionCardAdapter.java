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
import android.widget.ImageView;

import app.res.DrawableIds;
import imageloader.ImageLoader;
import messages.AdminActionCardMessage;

/**
 * A card from the agent: its picture and title. A tap on it carries out its action.
 */
public class ActionCardAdapter extends BaseMessageBinder<ActionCardAdapter.ViewHolder, AdminActionCardMessage> {

    public ActionCardAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final AdminActionCardMessage message) {
        viewHolder.title.setText(message.card.title);
        // The placeholder shows until the loader fills in the card's picture from filePath.
        ImageLoader.getInstance().displayImage(message.card.filePath, viewHolder.image,
                context.getResources().getDrawable(DrawableIds.hs__placeholder_image));
        // A new listener on every bind, so a recycled row acts on the message it now shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no action listener attached the tap does nothing.
                if (actionListener != null) {
                    actionListener.onCardAction(message);
                }
            }
        });
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_action_card, parent, false));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(IdRes.action_card_image);
            title = itemView.findViewById(IdRes.action_card_title);
        }
    }
}
