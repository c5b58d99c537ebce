/*
 * Receives timeline change notices: full refreshes, add and load events, position ranges.
 */
package chat;

public interface TimelineListener {
    void onItemsChanged();
    void onRefreshDone();
    void onItemsAdded();
    void onLoadFinished();
    void onRangeChanged(int position, int count);
    void onRangeInserted(int positionStart, int itemCount);
}
