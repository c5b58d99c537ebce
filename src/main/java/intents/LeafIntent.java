package intents;

/**
 * A question of a topic; picking it starts the conversation with it.
 */
public class LeafIntent extends SmartIntent {
    public LeafIntent(String label) {
        super(label);
    }

    @Override
    public IntentType getType() {
        return IntentType.LEAF_INTENT;
    }
}
