package intents;

import java.util.List;

/**
 * The sheet's first page: the topics, and whether they can be searched.
 */
public class Section extends ConversationStatus {
    public final List<SmartIntent> items;
    public final boolean searchable;

    public Section(String title, String hint, List<SmartIntent> items, boolean searchable) {
        super(title, hint);
        this.items = items;
        this.searchable = searchable;
    }
}
