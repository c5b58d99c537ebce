package chat.messages;

/**
 * The row that gives the day of the messages below it.
 */
public class DateSeparator extends Banner {
    /**
     * Adds nothing to Banner; only its type sets it apart.
     */
    public DateSeparator(String dayText, long dayEndMillis, boolean shouldDelete) {
        super(dayText, dayEndMillis, shouldDelete);
    }
}
