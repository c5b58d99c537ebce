package chat.messages;

import app.platform.PlatformServices;
import chat.ChatView;
import util.TimeFormatter;

import java.io.File;
import java.util.Locale;

/**
 * An image the agent sent. The thumbnail shows first; the full image is fetched on demand and
 * downloadState follows that.
 */
public class ImageAttachmentMessage extends AttachmentMessage {
    public enum DownloadState {
        DOWNLOAD_NOT_STARTED, THUMBNAIL_DOWNLOADING, THUMBNAIL_DOWNLOADED, IMAGE_DOWNLOADING, IMAGE_DOWNLOADED
    }

    public String thumbnailUrl;
    public String thumbnailPath;
    public long downloadedBytes;
    public DownloadState downloadState = DownloadState.DOWNLOAD_NOT_STARTED;
    /**
     * Not serialized; null until bind.
     */
    public transient ChatView view;

    public ImageAttachmentMessage(String body, String createdAt, long timestamp, Author author, String contentType,
                                  String url, String fileName, String thumbnailUrl, long size) {
        super(body, createdAt, timestamp, author, true, MessageType.ADMIN_IMAGE_ATTACHMENT, contentType, url, fileName, size);
        this.thumbnailUrl = thumbnailUrl;
    }

    public ImageAttachmentMessage(ImageAttachmentMessage message) {
        super(message);
        thumbnailUrl = message.thumbnailUrl;
        thumbnailPath = message.thumbnailPath;
        downloadedBytes = message.downloadedBytes;
        downloadState = message.downloadState;
    }

    @Override
    public ImageAttachmentMessage copy() {
        return new ImageAttachmentMessage(this);
    }

    /**
     * Sets the state from the files already on the device.
     */
    public void restore(PlatformServices platform) {
        // A full image on disk outranks the thumbnail. A state saved mid-download is never
        // restored; only the files decide.
        if (filePath != null && new File(filePath).exists()) {
            downloadState = DownloadState.IMAGE_DOWNLOADED;
        } else if (thumbnailPath != null && new File(thumbnailPath).exists()) {
            downloadState = DownloadState.THUMBNAIL_DOWNLOADED;
        } else {
            downloadState = DownloadState.DOWNLOAD_NOT_STARTED;
        }
    }

    public void bind(ChatView view) {
        this.view = view;
    }

    public String getThumbnailUrl() {
        // The downloaded thumbnail is preferred; until it exists, the server url is used.
        return thumbnailPath != null ? thumbnailPath : thumbnailUrl;
    }

    public String getImageUrl() {
        // Only the local file counts: null until the full image is downloaded.
        return filePath;
    }

    public String getDownloadingFileSize() {
        return TimeFormatter.format(downloadedBytes) + "/" + getFileSize();
    }

    public String getDownloadProgress() {
        // A whole percent, with a size of 0 or less giving "0" instead of dividing by zero. For
        // example, 512 of 2048 bytes gives "25". Locale.US keeps the digits ASCII.
        return size <= 0 ? "0" : String.format(Locale.US, "%d", downloadedBytes * 100 / size);
    }

    public boolean hasAuthorAvatar() {
        return isAvatarEnabled();
    }
}
