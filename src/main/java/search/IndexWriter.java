package search;

import java.util.List;

/**
 * Takes one batch of index entries; the caller may reuse the list once write returns.
 */
public interface IndexWriter {
    void write(List<SearchResult> results);
}
