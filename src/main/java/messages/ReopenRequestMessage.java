package messages;

import chat.messages.Author;
import chat.messages.MessageType;
import history.StatusMessage;

/**
 * The agent asks whether to reopen the conversation; handled once the user answered.
 */
public class ReopenRequestMessage extends StatusMessage {
    public boolean handled;

    public ReopenRequestMessage(String body, String createdAt, long timestamp, Author author, boolean handled) {
        super(body, createdAt, timestamp, author, MessageType.REQUEST_FOR_REOPEN);
        this.handled = handled;
    }

    public ReopenRequestMessage(ReopenRequestMessage message) {
        super(message);
        handled = message.handled;
    }

    @Override
    public ReopenRequestMessage copy() {
        return new ReopenRequestMessage(this);
    }

    /**
     * Notifies nobody; use setHandled when observers must hear the change.
     */
    public boolean isHandled() {
        return handled;
    }

    /**
     * Writing the field directly skips notifyChanged, so the screen would not update.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
        notifyChanged();
    }
}
