package chat.messages;

/**
 * An agent message that carries structured content beside its text, kept as the raw string the
 * server sent.
 */
public class ContentMessage extends Message {
    public String rawContent;

    public ContentMessage(String body, String messageId, String rawContent, long timestamp, Author author, MessageType type) {
        // Always marked as from the admin side.
        super(body, messageId, timestamp, author, true, type);
        this.rawContent = rawContent;
    }

    /**
     * rawContent is a String and cannot change, so sharing it between copies is enough.
     */
    public ContentMessage(ContentMessage message) {
        super(message);
        this.rawContent = message.rawContent;
    }

    @Override
    public ContentMessage copy() {
        return new ContentMessage(this);
    }
}
