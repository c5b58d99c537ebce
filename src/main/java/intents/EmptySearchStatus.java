package intents;

import java.util.List;

/**
 * Nothing matched: the message saying so, and the topics shown instead.
 */
public class EmptySearchStatus extends ConversationStatus {
    public final List<SmartIntent> items;
    public final String message;

    /**
     * items are fallback topics, not results, and are held as the caller's list.
     */
    public EmptySearchStatus(String title, String hint, boolean searchable, List<SmartIntent> items, String message) {
        super(title, hint, searchable);
        this.items = items;
        this.message = message;
    }
}
