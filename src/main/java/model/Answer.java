package model;

/**
 * The smart intent a user picked: its id and label.
 */
public class Answer {
    /**
     * Both fields are final, so an Answer never changes after it is made.
     */
    public final long intentId;
    public final String label;

    public Answer(long intentId, String label) {
        this.intentId = intentId;
        this.label = label;
    }
}
