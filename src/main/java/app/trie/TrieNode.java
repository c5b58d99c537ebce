/*
 * Represents one trie character with an ordered list of children and, per document, an accumulated
 * score and the first l value seen. Children are found by linear search over the list, and
 * positions are kept in a SparseArray keyed by document id. clearChildren and clearPositions set
 * their fields to null to release memory after indexing.
 */
package app.trie;

import android.util.Pair;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrieNode implements Serializable {

        public final char character;

        public boolean terminal;

        public List<TrieNode> children;

        public SparseArray<Pair<Integer, Integer>> positions;

        public TrieNode(char character) {
        this.character = character;
        this.children = new ArrayList<>();
        this.positions = new SparseArray<>();
    }

    public void addChild(TrieNode child) {
        children.add(child);
    }

    /**
     * Repeated inserts for a document add their scores and keep the l from the first insert.
     * Scores 3 then 5 with l values 2 then 7 give (8, 2).
     */
    public void addPosition(int docId, int score, int l) {
        Pair<Integer,Integer> current = positions.get(docId);
        Pair<Integer,Integer> updated;
        if(current == null) {
            updated = new Pair<>(score, l);
        } else {
            updated = new Pair<>(current.first + score, current.second);
        }

        positions.put(docId, updated);
    }

    public TrieNode findChild(char character) {
        // Returns null after clearChildren instead of failing.
        if(children == null)
            return null;

        for(TrieNode child : children) {
            if(child.character == character)
                return child;
        }

        return null;
    }

    /**
     * Counts distinct documents, not total occurrences.
     */
    public int countPositions() {
        return positions.size();
    }

    public int maxCount() {
        // Starts at 0, so a node with no positions returns 0.
        int max = 0;
        for(int i = 0; i < positions.size(); ++i) {
            max = Math.max(max, positions.valueAt(i).first);
        }

        return max;
    }

    public SparseArray<Pair<Integer, Integer>> getPositions() {
        return positions;
    }

    public List<TrieNode> getChildren() {
        return children;
    }

    public void clearChildren() {
        children = null;
    }

    public void clearPositions() {
        positions = null;
    }

}
