package messages;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * Shows the conversation's id (publishId) for the user to quote to support.
 */
public class SystemPublishIdMessage extends Message {
    public String publishId;

    public SystemPublishIdMessage(String publishId, String createdAt, long timestamp) {
        // The body is the publishId itself, so the text shown is exactly the id.
        super(publishId, createdAt, timestamp, new Author("", "", Author.AuthorType.SYSTEM), true, MessageType.SYSTEM);
        this.publishId = publishId;
    }
}
