package chat.messages;

/**
 * The line between the messages of two senders.
 */
public class SenderDivider extends Banner {
    /**
     * Adds nothing to Banner; the type alone marks this banner as a divider between senders.
     */
    public SenderDivider(String dayText, long dayEndMillis, boolean shouldDelete) {
        super(dayText, dayEndMillis, shouldDelete);
    }
}
