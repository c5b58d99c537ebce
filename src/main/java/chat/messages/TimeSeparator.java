package chat.messages;

public class TimeSeparator extends Banner {
    public TimeSeparator(String dayText, long dayEndMillis, boolean shouldDelete) {
        super(dayText, dayEndMillis, shouldDelete);
    }
}
