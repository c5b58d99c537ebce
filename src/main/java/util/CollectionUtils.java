package util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection checks.
 */
public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        // Shallow copy: keys and values are shared; null stays null.
        return map == null ? null : new HashMap<>(map);
    }

    /**
     * Copies the list and each Copyable item in it.
     */
    @SuppressWarnings("unchecked")
    public static <E> ObservableList<E> copyObservable(ObservableList<E> list) {
        // A null list gives an empty list, not null, and the copy has no observer.
        ObservableList<E> copy = new ObservableList<>();
        if (list == null) {
            return copy;
        }
        for (E item : list) {
            // Items that are not Copyable are shared with the original list.
            copy.add(item instanceof Copyable ? (E) ((Copyable) item).copy() : item);
        }
        return copy;
    }
}
