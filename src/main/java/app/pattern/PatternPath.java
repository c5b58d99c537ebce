/*
 * Wraps a copied list of pattern nodes together with a length figure. Equality, hashing and
 * sameNodes compare only the node order and content, so two paths with the same nodes but
 * different lengths are equal.
 */
package app.pattern;

import java.util.ArrayList;
import java.util.List;

public final class PatternPath {

        public final List<PatternNode> nodes;

        public final int length;

        public PatternPath(List<PatternNode> nodes, int length) {
        // Copies the list so that later changes to the caller's list do not alter this path;
        // getNodes returns this internal copy itself.
        this.nodes = new ArrayList<>(nodes);
        this.length = length;
    }

    public List<PatternNode> getNodes() {
        return nodes;
    }

    public int getLength() {
        return length;
    }

    public boolean sameNodes(List<PatternNode> nodes) {
        return this.nodes.equals(nodes);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PatternPath))
            return false;
        PatternPath path = (PatternPath)obj;
        return nodes.equals(path.nodes);
    }

    @Override
    public int hashCode() {
        return nodes.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + nodes + " }";
    }

}
