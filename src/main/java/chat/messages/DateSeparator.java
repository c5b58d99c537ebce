package chat.messages;

public class DateSeparator extends Banner {
    public DateSeparator(String dayText, long dayEndMillis, boolean shouldDelete) {
        super(dayText, dayEndMillis, shouldDelete);
    }
}
