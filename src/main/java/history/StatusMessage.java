package history;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * An agent message about the conversation's state rather than an answer in it; it does not
 * decide a pending resolution.
 */
public class StatusMessage extends Message {
    public StatusMessage(String body, String createdAt, long timestamp, Author author, MessageType type) {
        // The type comes from the caller, so only the class marks a status message.
        super(body, createdAt, timestamp, author, true, type);
    }

    public StatusMessage(StatusMessage message) {
        super(message);
    }

    @Override
    public StatusMessage copy() {
        // Returns this subclass, so a copy is still a StatusMessage.
        return new StatusMessage(this);
    }
}
