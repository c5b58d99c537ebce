package app.feed;

import status.ConversationStatus;

/**
 * One row of the history list.
 */
public class EntryItem {
    /**
     * Boxed, unlike the other numeric fields, so an item can have a null id.
     */
    public final Long id;
    public final int position;
    public final String title;
    public final long timestamp;
    public final String provider;
    public final boolean starred;
    /**
     * This is status.ConversationStatus, not the intents type the conversation screen uses.
     */
    public final ConversationStatus status;
    public final boolean enabled;

    public EntryItem(Long id, int position, String title, long timestamp, String provider, boolean starred,
                     ConversationStatus status, boolean enabled) {
        this.id = id;
        this.position = position;
        this.title = title;
        this.timestamp = timestamp;
        this.provider = provider;
        this.starred = starred;
        this.status = status;
        this.enabled = enabled;
    }
}
