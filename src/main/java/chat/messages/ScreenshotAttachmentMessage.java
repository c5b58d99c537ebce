package chat.messages;

import app.messaging.Conversation;
import app.platform.PlatformServices;
import chat.ChatView;
import errors.ApiException;
import task.Syncable;
import util.ResultCallback;
import util.StringUtils;

import java.io.File;

/**
 * A screenshot the user attaches; key links it to the agent's request for it, if any.
 */
public class ScreenshotAttachmentMessage extends AttachmentMessage {
    public SendState sendState;
    public String name;
    public transient ChatView view;

    public ScreenshotAttachmentMessage(String body, String createdAt, long timestamp, Author author, String contentType,
                                       String url, String fileName, String thumbnailUrl, int size, boolean deferred) {
        // thumbnailUrl is accepted but not kept; the int size widens to long.
        super(body, createdAt, timestamp, author, false, MessageType.SCREENSHOT, contentType, url, fileName, size);
        this.deferred = deferred;
    }

    public ScreenshotAttachmentMessage(ScreenshotAttachmentMessage message) {
        super(message);
        // A copy keeps the state and name but not the view.
        sendState = message.sendState;
        name = message.name;
    }

    @Override
    public ScreenshotAttachmentMessage copy() {
        return new ScreenshotAttachmentMessage(this);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSendState(SendState state) {
        SendState old = sendState;
        sendState = state;
        if (old != state) {
            notifyChanged();
        }
    }

    public void setUnsent(boolean retryable) {
        // Once the message has a server id it counts as sent. A message still sending is left
        // alone.
        if (StringUtils.isEmpty(id)) {
            if (sendState == SendState.SENDING) {
                return;
            }
            setSendState(retryable ? SendState.UNSENT_RETRYABLE : SendState.UNSENT_NOT_RETRYABLE);
        } else {
            setSendState(SendState.SENT);
        }
    }

    /**
     * A screenshot whose file is gone can no longer be sent.
     */
    public void restore(PlatformServices platform) {
        // Only a screenshot without a server id is marked unsendable; one already on the server
        // keeps its state even when the file is gone.
        if (StringUtils.isEmpty(id) && (filePath == null || !new File(filePath).exists())) {
            sendState = SendState.UNSENT_NOT_RETRYABLE;
        }
    }

    /**
     * refersMessageIdAvailable: the request this screenshot answers is known to the server, so it
     * is named in the post.
     */
    public void send(Syncable syncable, Conversation conversation, boolean refersMessageIdAvailable, ResultCallback<Void, ApiException> callback) {
        if (sendState == SendState.SENDING || sendState == SendState.SENT || filePath == null) {
            return;
        }
        // Falls back to name. If both are null, upload sends the local file's name.
        if (fileName == null) {
            fileName = name;
        }
        setSendState(SendState.SENDING);
        try {
            // key goes as refers only when the server knows the request; otherwise refers is sent
            // empty.
            upload(syncable, conversation, "sc", refersMessageIdAvailable ? key : null);
            setSendState(SendState.SENT);
            callback.onSuccess(null);
        } catch (ApiException e) {
            // Any ApiException leaves the screenshot retryable.
            setSendState(SendState.UNSENT_RETRYABLE);
            callback.onError(e);
        }
    }

    public void bind(ChatView view) {
        this.view = view;
    }
}
