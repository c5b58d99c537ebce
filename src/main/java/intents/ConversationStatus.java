package intents;

/**
 * What the smart-intent sheet shows: its header title, the hint of its input field, and whether
 * the intents can be searched.
 */
public class ConversationStatus {
    public final String title;
    public final String hint;
    public final boolean searchable;

    /**
     * The fields are final, so a changed sheet needs a new status object.
     */
    public ConversationStatus(String title, String hint, boolean searchable) {
        this.title = title;
        this.hint = hint;
        this.searchable = searchable;
    }
}
