package util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * A new list of copies of the items; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Copyable> List<T> copyList(List<T> items) {
        if (items == null) {
            return null;
        }
        List<T> copy = new ArrayList<>();
        for (T item : items) {
            // Every item is copied; a null item throws here.
            copy.add((T) item.copy());
        }
        return copy;
    }
}
