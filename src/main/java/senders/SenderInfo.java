package senders;

import domain.ConsentState;

/**
 * A participant of a timeline: how its items sort (sortOrder), whether it and its name are shown,
 * when it joined (timestamp) and whether it agreed to take part.
 */
public class SenderInfo {
    public long id;
    public Integer sortOrder;
    public boolean hidden;
    public boolean titleHidden;
    public String title;
    public long timestamp;
    public ConsentState state = ConsentState.UNKNOWN;

    public SenderInfo(long id, Integer sortOrder, String title, long timestamp) {
        this.id = id;
        this.sortOrder = sortOrder;
        this.title = title;
        this.timestamp = timestamp;
    }
}
