package chat.messages;

/**
 * Separator that names the sender whose messages follow.
 */
public class SplitSeparator extends Banner {
    /**
     * Public and not final, so the sender's name can be reassigned after the separator is built.
     */
    public String name;

    public SplitSeparator(String name, String dayText, long dayEndMillis, boolean shouldDelete) {
        super(dayText, dayEndMillis, shouldDelete);
        this.name = name;
    }
}
