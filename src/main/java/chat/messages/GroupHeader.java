package chat.messages;

/**
 * Stands for a run of items folded into one row; count is the length of the run.
 */
public class GroupHeader extends Message {
    public int count;

    public GroupHeader(String body, String createdAt, long timestamp, Author author) {
        super(body, createdAt, timestamp, author, true, null);
    }
}
