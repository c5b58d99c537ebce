package support;

import java.util.List;

/**
 * A FAQ found by a search: its id, title and the search terms to highlight in it.
 */
public class FaqResult {
    public final String id;
    public final String title;
    public final List<String> searchTerms;

    public FaqResult(String id, String title, List<String> searchTerms) {
        this.id = id;
        this.title = title;
        this.searchTerms = searchTerms;
    }
}
