package util;

import java.util.ArrayList;
import java.util.List;

public class CollectionFilter {
    public interface Filter<T> {
        boolean accept(T item);
    }

    /**
     * A new list of the items the filter accepts, in their order.
     */
    public static <T> List<T> filter(List<T> items, Filter<T> filter) {
        // Always a new list, even when every item or none passes; the input list is left
        // unchanged.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (filter.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
