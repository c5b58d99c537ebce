package app.feed;

import feed.Settings;

import java.util.List;

/**
 * What the history screen asks of its presenter; it also listens to the current conversation.
 */
public interface EntryListContract extends Settings {
    void startLoad();

    /**
     * One EntryItem per row of the history list.
     */
    List<EntryItem> buildItems();
}
