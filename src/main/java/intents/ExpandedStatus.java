package intents;

import java.util.List;

/**
 * One topic opened: its questions.
 */
public class ExpandedStatus extends ConversationStatus {
    public final List<SmartIntent> items;

    public ExpandedStatus(String title, String hint, boolean searchable, List<SmartIntent> items) {
        super(title, hint, searchable);
        // Holds the caller's list itself, so later changes to it show here.
        this.items = items;
    }
}
