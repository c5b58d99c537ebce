package chat.messages;

/**
 * A separator row of the timeline: not a message of its own, it marks a day or a change of
 * sender, or names the sender. shouldDelete marks one that belongs to a sender who has left.
 */
public class Banner extends Message {
    public String dayText;
    public long dayEndMillis;
    public boolean shouldDelete;

    public Banner(String dayText, long dayEndMillis, boolean shouldDelete) {
        // The day text serves as the body and dayEndMillis as the timestamp, so a banner orders by
        // time like a message. It has no author and no type.
        super(dayText, null, dayEndMillis, null, false, null);
        this.dayText = dayText;
        this.dayEndMillis = dayEndMillis;
        this.shouldDelete = shouldDelete;
    }
}
