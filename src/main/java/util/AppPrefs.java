package util;

import java.util.Collection;

/**
 * Observer of an ObservableList: told of items added and of items changed in place.
 */
public interface AppPrefs<T> {
    /**
     * Called after the items are in the list; one call may carry many.
     */
    void onAdded(Collection<? extends T> items);

    void onUpdated(T item);
}
