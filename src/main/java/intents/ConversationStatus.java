package intents;

/**
 * What the smart-intent sheet shows: its header title and the hint of its input field.
 */
public class ConversationStatus {
    public final String title;
    public final String hint;

    public ConversationStatus(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }
}
