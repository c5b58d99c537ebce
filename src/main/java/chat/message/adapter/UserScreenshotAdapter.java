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
import app.res.DrawableIds;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SendState;
import com.helpshift.support.views.HSRoundedImageView;
import imageloader.ImageLoader;

/**
 * A screenshot the user attached: the picture, and under it its time or send state. A tap on it
 * opens it.
 */
public class UserScreenshotAdapter extends BaseMessageBinder<UserScreenshotAdapter.ViewHolder, ScreenshotAttachmentMessage> {

    public UserScreenshotAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final ScreenshotAttachmentMessage message) {
        // The placeholder shows until the loader displays the file at getFilePath.
        ImageLoader.getInstance().displayImage(message.getFilePath(), viewHolder.imageView,
                context.getResources().getDrawable(DrawableIds.hs__placeholder_image));
        SendState state = message.sendState;
        // The date line doubles as send status: sending, not sent for either unsent state, else
        // the date.
        if (state == SendState.SENDING) {
            viewHolder.dateText.setText(StringRes.hs__sending_msg);
        } else if (state == SendState.UNSENT_RETRYABLE || state == SendState.UNSENT_NOT_RETRYABLE) {
            viewHolder.dateText.setText(StringRes.hs__not_sent_msg);
        } else {
            // Any other state, including null, shows the formatted date.
            viewHolder.dateText.setText(message.getFormattedDate());
        }
        // Set on the image only and replaced on each bind; no effect without an action listener.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onScreenshotClicked(message);
                }
            }
        });
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_screenshot_user, parent, false));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final HSRoundedImageView imageView;
        public final TextView dateText;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(IdRes.user_attachment_imageview);
            dateText = itemView.findViewById(IdRes.user_date_text);
        }
    }
}
