package chat.messages;

import app.messaging.Conversation;
import chat.ChatView;
import errors.ApiException;
import task.Syncable;
import util.ResultCallback;
import util.StringUtils;

/**
 * A file the user attaches to the conversation. uploadState follows its upload.
 */
public class GenericAttachmentMessage extends AttachmentMessage {
    public enum UploadState {
        UNSENT_RETRYABLE, UNSENT_NOT_RETRYABLE, SENDING, SENT
    }

    public UploadState uploadState;
    public transient ChatView view;

    public GenericAttachmentMessage(String body, String createdAt, long timestamp, Author author, int readStatus,
                                    String contentType, String url, String fileName, boolean deferred) {
        // Size starts at 0, and fromAdmin is always false for a user attachment.
        super(body, createdAt, timestamp, author, false, MessageType.USER_ATTACHMENT, contentType, url, fileName, 0);
        this.readStatus = readStatus;
        this.deferred = deferred;
    }

    public GenericAttachmentMessage(GenericAttachmentMessage message) {
        super(message);
        uploadState = message.uploadState;
    }

    @Override
    public GenericAttachmentMessage copy() {
        return new GenericAttachmentMessage(this);
    }

    public void setSendState(UploadState state) {
        UploadState old = uploadState;
        uploadState = state;
        // Observers hear only of a real change, so setting the same state twice redraws nothing.
        if (old != state) {
            notifyChanged();
        }
    }

    public void setUnsent(boolean retryable) {
        // Once the message has a server id it counts as sent, whatever retryable says. A message
        // still sending is left alone, so a running upload is not shown as failed.
        if (StringUtils.isEmpty(id)) {
            if (uploadState == UploadState.SENDING) {
                return;
            }
            setSendState(retryable ? UploadState.UNSENT_RETRYABLE : UploadState.UNSENT_NOT_RETRYABLE);
        } else {
            setSendState(UploadState.SENT);
        }
    }

    public void send(Syncable syncable, Conversation conversation, ResultCallback<Void, ApiException> callback) {
        // Sending twice, resending a sent message, or sending without a local file does nothing,
        // and the callback is not called.
        if (uploadState == UploadState.SENDING || uploadState == UploadState.SENT || filePath == null) {
            return;
        }
        setSendState(UploadState.SENDING);
        try {
            upload(syncable, conversation, "at", null);
            setSendState(UploadState.SENT);
            callback.onSuccess(null);
        } catch (ApiException e) {
            // Any ApiException leaves the message retryable.
            setSendState(UploadState.UNSENT_RETRYABLE);
            callback.onError(e);
        }
    }

    public void bind(ChatView view) {
        this.view = view;
    }
}
