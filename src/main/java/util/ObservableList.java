package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that tells its observer (set with decorate) of added items and of items set again.
 */
public class ObservableList<E> extends ArrayList<E> {
    /**
     * transient, so the observer is left out when the list is serialized.
     */
    public transient AppPrefs<E> observer;

    public ObservableList() {
        super();
    }

    public ObservableList(List<E> items) {
        super(items);
    }

    public void decorate(AppPrefs<E> observer) {
        this.observer = observer;
    }

    @Override
    public boolean add(E item) {
        boolean added = super.add(item);
        if (observer != null) {
            List<E> items = new ArrayList<>();
            // The observer always gets a collection, even for a single item.
            items.add(item);
            observer.onAdded(items);
        }
        return added;
    }

    @Override
    public boolean addAll(Collection<? extends E> items) {
        boolean added = super.addAll(items);
        if (observer != null) {
            // Called even when items is empty; the observer gets the same collection that was
            // passed in.
            observer.onAdded(items);
        }
        return added;
    }

    /**
     * Sets the item at index again and tells the observer it changed.
     */
    public void setItem(int index, E item) {
        set(index, item);
        if (observer != null) {
            observer.onUpdated(item);
        }
    }

    /**
     * Puts the other list's items that this one lacks in front of its own (they are older). The
     * observer is not told: they are a page of older items, which the caller shows above the rest.
     */
    public void merge(ObservableList<E> other) {
        List<E> missing = new ArrayList<>();
        for (E item : other) {
            // contains uses equals, so an equal item already in this list is skipped.
            if (!contains(item)) {
                missing.add(item);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // super.addAll skips this class's addAll, so onAdded is not sent.
        super.addAll(0, missing);
    }
}
