package intents;

/**
 * A search hit: the question (label) under its topic (title).
 */
public class SearchIntent extends SmartIntent {
    public final String title;

    public SearchIntent(String title, String label) {
        super(label);
        // title is the hit's topic, and the inherited label is the question.
        this.title = title;
    }

    @Override
    public IntentType getType() {
        return IntentType.SEARCH_INTENT;
    }
}
