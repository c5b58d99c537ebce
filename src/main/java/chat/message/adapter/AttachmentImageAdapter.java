/*
 * Binds an ImageAttachmentMessage as an image with a download overlay. bindView maps the message's
 * downloadState to flags for the overlay, progress bar, download button, clickability and dimming.
 * The same switch also picks the image URL, the size text and the spoken description, and these
 * are then applied to the holder's views. The download button and the image both report taps to
 * the adapter's actionListener as an image click. The holder tints its overlay and progress
 * drawables once, when it is created.
 */
package chat.message.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.views.HSRoundedImageView;

import imageloader.ImageLoader;
import chat.messages.ImageAttachmentMessage;
import app.res.Attr;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ResourceHelper;
import util.DrawableTintUtils;

public class AttachmentImageAdapter extends BaseMessageBinder<AttachmentImageAdapter.AttachmentImageViewHolder, ImageAttachmentMessage> {

    public AttachmentImageAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(AttachmentImageViewHolder viewHolder, final ImageAttachmentMessage message) {
        String imageUrl;
        String defaultVoiceOver;
        boolean showDownloadButton;
        // These defaults hold unless a case overrides them: the image can be tapped, is dimmed,
        // shows no progress bar, and the size text shows the full file size.
        boolean isImageClickable = true;
        boolean isDownloadViewVisible;
        boolean dimImageView = true;
        boolean showProgressBar = false;
        String progressText = message.getFileSize();

        // Before download and while the thumbnail loads, there is no image and a download button
        // shows. With the thumbnail ready, the thumbnail appears alongside the button. While the
        // image downloads, a progress bar and the downloaded size show and taps are off. Once
        // downloaded, the full image shows undimmed with no overlay.
        switch (message.downloadState) {
            case DOWNLOAD_NOT_STARTED:
                isDownloadViewVisible = true;
                showDownloadButton = true;
                imageUrl = null;
                // The spoken description for the states before download includes the file size;
                // IMAGE_DOWNLOADING also adds the download progress.
                defaultVoiceOver = context.getString(StringRes.hs__image_not_downloaded_voice_over, message.getFileSize());
                break;
            case THUMBNAIL_DOWNLOADING:
                isDownloadViewVisible = true;
                showDownloadButton = true;
                imageUrl = null;
                defaultVoiceOver = context.getString(StringRes.hs__image_not_downloaded_voice_over, message.getFileSize());
                break;
            case THUMBNAIL_DOWNLOADED:
                isDownloadViewVisible = true;
                showDownloadButton = true;
                imageUrl = message.getThumbnailUrl();
                defaultVoiceOver = context.getString(StringRes.hs__image_not_downloaded_voice_over, message.getFileSize());
                break;
            case IMAGE_DOWNLOADING:
                isDownloadViewVisible = true;
                showProgressBar = true;
                showDownloadButton = false;
                isImageClickable = false;
                imageUrl = message.getThumbnailUrl();
                progressText = message.getDownloadingFileSize();
                defaultVoiceOver = context.getString(StringRes.hs__image_downloading_voice_over, message.getDownloadProgress(), message.getFileSize());
                break;
            case IMAGE_DOWNLOADED:
                isDownloadViewVisible = false;
                showDownloadButton = false;
                dimImageView = false;
                imageUrl = message.getImageUrl();
                defaultVoiceOver = context.getString(StringRes.hs__image_downloaded_voice_over);
                break;
            // Any other state shows the progress bar and no image, with an empty spoken
            // description, yet the image stays tappable because isImageClickable keeps its
            // default.
            default:
                isDownloadViewVisible = true;
                showProgressBar = true;
                showDownloadButton = false;
                imageUrl = null;
                defaultVoiceOver = "";
                break;
        }

        setVisible(viewHolder.downloadProgressContainer, isDownloadViewVisible);
        setVisible(viewHolder.downloadProgressBar, showProgressBar);
        setVisible(viewHolder.downloadButton, showDownloadButton);

        // Every state except IMAGE_DOWNLOADED draws the image at quarter opacity under the
        // overlay.
        if (dimImageView) {
            viewHolder.imageView.setAlpha(0.25f);
        } else {
            viewHolder.imageView.setAlpha(1f);
        }

        setVisible(viewHolder.fileSizeText, true);
        // imageUrl is null in the states with nothing to show yet; the placeholder drawable is
        // passed in every state.
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageView, context.getResources().getDrawable(DrawableIds.hs__placeholder_image));

        viewHolder.fileSizeText.setText(progressText);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onImageClicked(message);
                }
            }
        };

        // Listeners are set or cleared explicitly on every bind, because a reused holder would
        // otherwise keep the tap handler of an earlier message or state.
        if (showDownloadButton) {
            viewHolder.downloadButton.setOnClickListener(onClickListener);
        } else {
            viewHolder.downloadButton.setOnClickListener(null);
        }
        if (isImageClickable) {
            viewHolder.imageView.setOnClickListener(onClickListener);
        } else {
            viewHolder.imageView.setOnClickListener(null);
        }

        // The image gets the state-specific description, while the whole layout gets the
        // message-level one from getVoiceOverDescription.
        viewHolder.imageView.setContentDescription(defaultVoiceOver);
        viewHolder.messageLayout.setContentDescription(getVoiceOverDescription(message));

        // Margins are adjusted only for messages with an author avatar; otherwise the container's
        // layout params are not touched here.
        if (message.hasAuthorAvatar()) {
            setAuthorAvatarMargins(viewHolder.messageContainer.getLayoutParams());
        }
    }

    @Override
    public AttachmentImageViewHolder createViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.hs__msg_attachment_image, viewGroup, false);
        return new AttachmentImageViewHolder(view);
    }

    public final class AttachmentImageViewHolder extends RecyclerView.ViewHolder {
        public final View messageLayout;
        public final HSRoundedImageView imageView;
        public final View downloadButton;
        public final View downloadProgressContainer;
        public final ProgressBar downloadProgressBar;
        public final TextView fileSizeText;
        public final View messageContainer;

        public AttachmentImageViewHolder(View itemView) {
            super(itemView);
            messageLayout = itemView.findViewById(IdRes.admin_image_message_layout);
            imageView = itemView.findViewById(IdRes.admin_attachment_imageview);
            downloadButton = itemView.findViewById(IdRes.download_button);
            downloadProgressContainer = itemView.findViewById(IdRes.download_progressbar_container);
            downloadProgressBar = itemView.findViewById(IdRes.download_attachment_progressbar);
            fileSizeText = itemView.findViewById(IdRes.attachment_file_size);
            messageContainer = itemView.findViewById(IdRes.admin_image_attachment_message_container);

            ImageView hsDownloadForegroundImageView = itemView.findViewById(IdRes.hs_download_foreground_view);
            Drawable foregroundDrawable = hsDownloadForegroundImageView.getDrawable();

            // Tint the download overlay icon with the media bubble color.
            DrawableTintUtils.tint(context, foregroundDrawable, Attr.hs__chatBubbleMediaBackgroundColor);

            // The progress bar's indeterminate drawable is tinted once per holder, so later binds
            // do not tint it again.
            ResourceHelper.tintProgressDrawable(context, (downloadProgressBar.getIndeterminateDrawable()));

        }
    }
}
