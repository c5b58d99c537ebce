package intents;

import java.util.List;

/**
 * The sheet's first page: the topics.
 */
public class Section extends ConversationStatus {
    public final List<SmartIntent> items;

    /**
     * Unlike the other statuses, searchable comes last here, so check the argument order.
     */
    public Section(String title, String hint, List<SmartIntent> items, boolean searchable) {
        super(title, hint, searchable);
        this.items = items;
    }
}
