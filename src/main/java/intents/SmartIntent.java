package intents;

/**
 * An entry of the smart-intent sheet, shown by its label.
 */
public abstract class SmartIntent {
    public final String label;

    public SmartIntent(String label) {
        this.label = label;
    }

    /**
     * Each subclass returns one fixed type, matching its class.
     */
    public abstract IntentType getType();
}
