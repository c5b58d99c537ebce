package app.pattern;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Objects;

/**
 * A start/end data character pair with its finder pattern; end is null when the node is endless.
 */
public final class PatternNode {

        public final DataCharacter start;

        public final DataCharacter end;

        public final FinderPattern finderPattern;

        public PatternNode(DataCharacter start, DataCharacter end, FinderPattern finderPattern) {
        this.start = start;
        this.end = end;
        this.finderPattern = finderPattern;
    }

    public FinderPattern getFinderPattern() {
        return finderPattern;
    }

    public DataCharacter getStart() {
        return start;
    }

    public DataCharacter getEnd() {
        return end;
    }

    public boolean isEndless() {
        return end == null;
    }

    /**
     * Null-tolerant on all three fields, so two endless nodes with equal start and finder pattern are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PatternNode))
            return false;
        PatternNode node = (PatternNode)obj;
        return Objects.equals(start, node.start) && Objects.equals(end, node.end) && Objects.equals(finderPattern, node.finderPattern);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; swapping start and end yields the same hash.
        return Objects.hashCode(start) ^ Objects.hashCode(end) ^ Objects.hashCode(finderPattern);
    }

    @Override
    public String toString() {
        return "[ " + start + " , " + end + " : " + (finderPattern == null ? "null" : finderPattern.getValue()) + " ]";
    }

}
