package search;

import java.util.Map;

/**
 * One entry of the FAQ search index: a word (or word prefix), the largest field weight it was
 * indexed with, and its score per FAQ document id.
 */
public class SearchResult {
    public final String word;
    public final int maxWeight;
    public final Map<Integer, Double> scores;

    public SearchResult(String word, int maxWeight, Map<Integer, Double> scores) {
        this.word = word;
        this.maxWeight = maxWeight;
        this.scores = scores;
    }
}
