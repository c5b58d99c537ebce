package intents;

import java.util.List;

/**
 * The questions matching what the user typed.
 */
public class SearchStatus extends ConversationStatus {
    public final List<SmartIntent> results;

    public SearchStatus(String title, String hint, boolean searchable, List<SmartIntent> results) {
        super(title, hint, searchable);
        // Holds the caller's list of results as given, without copying.
        this.results = results;
    }
}
