package chat.messages;

import chat.ChatView;

/**
 * A file (not an image) the agent sent.
 */
public class FileAttachmentMessage extends AttachmentMessage {
    /**
     * The view is not serialized, so it is null after deserialization and in any copy until bind
     * is called.
     */
    public transient ChatView view;
    /** How much of the file is downloaded, in percent, while it downloads; -1 otherwise. */
    public int downloadProgress = -1;

    public FileAttachmentMessage(String body, String createdAt, long timestamp, Author author, String contentType,
                                 String url, String fileName, long size) {
        super(body, createdAt, timestamp, author, true, MessageType.ADMIN_ATTACHMENT, contentType, url, fileName, size);
    }

    public FileAttachmentMessage(FileAttachmentMessage message) {
        super(message);
        // A copy keeps the download progress but not the view.
        downloadProgress = message.downloadProgress;
    }

    @Override
    public FileAttachmentMessage copy() {
        return new FileAttachmentMessage(this);
    }

    public void bind(ChatView view) {
        this.view = view;
    }
}
