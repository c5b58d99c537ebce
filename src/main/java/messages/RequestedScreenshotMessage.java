package messages;

import app.platform.PlatformServices;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * The agent asks for a screenshot; attached once the user sent one for it, enabled while the
 * user may still answer.
 */
public class RequestedScreenshotMessage extends Message {
    public boolean attached;
    public boolean enabled = true;

    public RequestedScreenshotMessage(String body, String createdAt, long timestamp, Author author, boolean attached) {
        super(body, createdAt, timestamp, author, true, MessageType.REQUESTED_SCREENSHOT);
        this.attached = attached;
    }

    public RequestedScreenshotMessage(RequestedScreenshotMessage message) {
        super(message);
        attached = message.attached;
        enabled = message.enabled;
    }

    @Override
    public RequestedScreenshotMessage copy() {
        return new RequestedScreenshotMessage(this);
    }

    /**
     * Re-enables only an unattached request that may be retried; an attached one stays disabled.
     * The change is not saved.
     */
    public void setUnsent(boolean retryable) {
        enabled = !attached && retryable;
        notifyChanged();
    }

    /**
     * Enabled is always the opposite of attached, so passing false reopens the request. Saved
     * before observers are told.
     */
    public void attachScreenshot(PlatformServices platform, boolean attached) {
        this.attached = attached;
        enabled = !attached;
        platform.getEventCache().saveMessage(this);
        notifyChanged();
    }
}
