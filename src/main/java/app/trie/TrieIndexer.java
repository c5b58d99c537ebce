/*
 * Builds an in-memory character trie of words with scores per document, then walks it to emit
 * scored search entries through an IndexWriter. insert adds a word, and some of its prefixes, with
 * each terminal node accumulating a score and a value l per document. writeAll walks the trie
 * depth first, turns each terminal node into a SearchResult and writes the results in batches. It
 * frees children and positions as it goes, so the trie can be written only once.
 */
package app.trie;

import android.util.Pair;
import android.util.SparseArray;

import search.IndexWriter;
import search.SearchResult;
import storage.IndexFactory;
import util.Maths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrieIndexer {

        public final int totalDocuments;

        public TrieNode root;

        public List<SearchResult> results;

        public IndexWriter writer;

        public TrieIndexer(int totalDocuments) {
        this.totalDocuments = totalDocuments;
        this.root = new TrieNode('\0');
        this.results = new ArrayList<>();
    }

    /**
     * The score per document is its summed score divided by the node's highest score, times
     * log10(totalDocuments / number of documents), times a weight of l. With 100 documents and
     * sums of 4 and 2 in two documents, the results are 1.0*log10(50)≈1.70 and 0.5*1.70≈0.85
     * before weighting. A word found in every document scores 0.
     */
    public final SearchResult toEntry(String word, TrieNode node) {
        int maxCount = node.maxCount();
        int docCount = node.countPositions();
        Map<Integer, Double> scores = new HashMap<>();
        int l = -1;

        SparseArray<Pair<Integer, Integer>> positions = node.getPositions();
        for(int i = 0; i < positions.size(); ++i) {
            int docId = positions.keyAt(i);
            Pair<Integer, Integer> position = positions.valueAt(i);

            // count relative to the node's highest count, times log(total documents / documents containing it)
            double score = (double)position.first / (double)maxCount
                    * Math.log10((double)totalDocuments / (double)docCount);

            score *= Maths.weight(position.second);

            scores.put(docId, score);
            // The entry carries the largest l among its documents.
            l = Math.max(l, position.second);
        }

        // Positions are dropped once scored, which frees them during the walk.
        node.clearPositions();

        return new SearchResult(word, l, scores);
    }

    
    public void writeAll() {
        writer = IndexFactory.getWriter();
        // A 50-character buffer matches insert's limit on word length. It holds the current path,
        // with each depth overwriting its own slot.
        char[] arr = new char[50];
        // The root's placeholder character is not part of any word, so the walk starts at its
        // children at depth 0.
        for(TrieNode node : root.getChildren()) {
            collect(node, arr, 0);
        }
        // Flushes whatever collect left below its batch threshold.
        if(results.size() > 0) {
            writer.write(results);
        }
    }

    public final void collect(TrieNode node, char[] arr, int pIndex) {
        if(node == null)
            return;

        arr[pIndex] = node.character;

        if(node.terminal) {
            // The word is the path from depth 0 through pIndex.
            SearchResult result = toEntry(new String(arr, 0, pIndex + 1), node);

            results.add(result);

            // written out in batches once more than 1000 entries are pending
            if(results.size() > 1000) {
                writer.write(results);
                results.clear();
            }
        }
        for(TrieNode child : node.getChildren()) {
            collect(child, arr, pIndex + 1);
        }

        // Children are released only after the recursion has finished with them.
        node.clearChildren();
    }

    public void insert(String word, int l, int docId) {

        // Words longer than 50 characters are skipped so they fit the buffer in writeAll.
        if(word == null || word.length() > 50) {
            return;
        }

        int length = word.length();
        TrieNode node = root;
        for(int i = 0; i < length; ++i) {
            char c = word.charAt(i);
            TrieNode child = node.findChild(c);
            if(child == null) {
                child = new TrieNode(c);
                node.addChild(child);
            }

            node = child;

            // inner prefixes of the word are indexed too, with a score scaled by their length
            if(l != 50 && i > 1 && i < 10 && i + 1 != length) {
                node.terminal = true;
                node.addPosition(docId, Maths.score(i, l) * i / length, l);
            }
        }

        node.terminal = true;
        node.addPosition(docId, Maths.score(length, l), l);
    }

}
