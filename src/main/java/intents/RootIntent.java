package intents;

import java.util.List;

/**
 * A topic of the sheet; picking it shows its leaves.
 */
public class RootIntent extends SmartIntent {
    public final List<SmartIntent> leaves;

    public RootIntent(String label, List<SmartIntent> leaves) {
        super(label);
        // Holds the caller's list itself; an empty list gives a topic without questions.
        this.leaves = leaves;
    }

    @Override
    public IntentType getType() {
        return IntentType.ROOT_INTENT;
    }
}
