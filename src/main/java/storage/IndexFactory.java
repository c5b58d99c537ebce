package storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import search.IndexWriter;
import search.SearchResult;

/**
 * Holds the FAQ search index: each writer fills a new index that replaces the previous one, and
 * searches look words up in it whatever their case.
 */
public class IndexFactory {
    private static Map<String, Map<Integer, Double>> index = new HashMap<>();

    public static synchronized IndexWriter getWriter() {
        final Map<String, Map<Integer, Double>> entries = new HashMap<>();
        index = entries;
        return new IndexWriter() {
            @Override
            public void write(List<SearchResult> results) {
                synchronized (IndexFactory.class) {
                    for (SearchResult result : results) {
                        String word = result.word.toLowerCase(Locale.ROOT);
                        Map<Integer, Double> scores = entries.get(word);
                        if (scores == null) {
                            scores = new HashMap<>();
                            entries.put(word, scores);
                        }
                        for (Map.Entry<Integer, Double> e : result.scores.entrySet()) {
                            Double old = scores.get(e.getKey());
                            scores.put(e.getKey(), old == null ? e.getValue() : old + e.getValue());
                        }
                    }
                }
            }
        };
    }

    /**
     * The document ids holding the query's words, highest summed score first.
     */
    public static synchronized List<Integer> search(String query) {
        final Map<Integer, Double> totals = new HashMap<>();
        for (String term : query.toLowerCase(Locale.ROOT).split("\\W+")) {
            Map<Integer, Double> scores = index.get(term);
            if (scores == null) {
                continue;
            }
            for (Map.Entry<Integer, Double> e : scores.entrySet()) {
                Double old = totals.get(e.getKey());
                totals.put(e.getKey(), old == null ? e.getValue() : old + e.getValue());
            }
        }
        List<Integer> ids = new ArrayList<>(totals.keySet());
        Collections.sort(ids, (a, b) -> Double.compare(totals.get(b), totals.get(a)));
        return ids;
    }
}
