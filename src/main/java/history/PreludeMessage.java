package history;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * The greeting shown at the start of a conversation, before anyone wrote; it does not decide a
 * pending resolution.
 */
public class PreludeMessage extends Message {
    public PreludeMessage(String body, String createdAt, long timestamp, Author author) {
        // The type is always ADMIN_TEXT, so only the class tells a prelude apart.
        super(body, createdAt, timestamp, author, true, MessageType.ADMIN_TEXT);
    }

    public PreludeMessage(PreludeMessage message) {
        super(message);
    }

    @Override
    public PreludeMessage copy() {
        // Returns this subclass, so a copy is still a PreludeMessage.
        return new PreludeMessage(this);
    }
}
