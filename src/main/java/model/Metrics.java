/*
 * Holds metric figures: a minimum count, min and max values, tag names, raw values and values
 * grouped by key. total and timestamp are mutable and not set by the constructor, so they start at
 * 0 and null.
 */
package model;

import java.util.List;
import java.util.Map;

public class Metrics {
    public long total;
    public Long timestamp;

    public final Integer minCount;
    public final Double minValue;
    public final Double maxValue;

    public final List<String> tags;
    public final List<Double> values;
    public final Map<String, List<Double>> groups;

    public Metrics(Integer minCount, Double minValue, Double maxValue, List<String> tags, List<Double> values, Map<String, List<Double>> groups) {
        this.minCount = minCount;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.tags = tags;
        this.values = values;
        this.groups = groups;
    }
}
