package messages;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * Says that the conversation's content was removed.
 */
public class SystemConversationRedactedMessage extends Message {
    public SystemConversationRedactedMessage(String createdAt, long timestamp) {
        // Empty body and empty system author; fromAdmin is true, so it shows on the agent's side.
        super("", createdAt, timestamp, new Author("", "", Author.AuthorType.SYSTEM), true, MessageType.SYSTEM);
    }
}
