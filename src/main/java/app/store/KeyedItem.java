/*
 * Pairs an integer id with a string key; both are fixed at construction.
 */
package app.store;

public class KeyedItem {

    public final int id;

    public final String key;

    public KeyedItem(int id, String key) {
        this.id = id;
        this.key = key;
    }
}
