/*
 * Immutable search settings whose arguments land by position: the second fills count, the third
 * limit, the fourth offset, the fifth pairs.
 */
package model;

import util.Pair;

import java.util.List;

public class SearchConfig {
    public final boolean enabled;
    public final Integer count;
    public final Integer limit;
    public final Integer offset;
    public final List<Pair<String, Double>> pairs;

    public SearchConfig(boolean enabled, Integer limit, Integer minDepth, Integer ttl, List<Pair<String, Double>> mappings) {
        this.enabled = enabled;
        this.count = limit;
        this.limit = minDepth;
        this.offset = ttl;
        this.pairs = mappings;
    }
}
