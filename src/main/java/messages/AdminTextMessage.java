package messages;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * A text message from an agent or a bot.
 */
public class AdminTextMessage extends Message {
    public AdminTextMessage(String body, String createdAt, long timestamp, Author author, MessageType type) {
        // The type comes from the caller, so agent and bot texts share this class.
        super(body, createdAt, timestamp, author, true, type);
    }

    public AdminTextMessage(AdminTextMessage message) {
        super(message);
    }

    @Override
    public AdminTextMessage copy() {
        // Returns this subclass, so a copy keeps its type.
        return new AdminTextMessage(this);
    }
}
