/*
 * Base for the stores that fetch conversations for a loader. It holds the event cache and an
 * enabled flag that loaders read to decide whether fetching is worthwhile. takeLatest trims a
 * message list to the newest count entries older than a timestamp.
 */
package app.history;

import util.CollectionUtils;
import util.StringUtils;
import dates.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import cache.EventCache;
import helpers.HistoryHelper;
import app.messaging.Conversation;
import chat.messages.Message;

public abstract class MessageSource {

    public EventCache store;
    public boolean enabled = true;

    public abstract List<Conversation> fetch(String latest_id, String olderThanTimestamp, long count);

    public MessageSource(EventCache store) {
        this.store = store;
    }

    /**
     * Sorts the caller's list in place and, since the loop breaks at the first entry not older
     * than the cutoff, relies on that sort being ascending by time. Entries at 10, 20, 30, 40 with
     * cutoff 30 and count 1 give [10, 20] and then [20].
     */
    public List<Message> takeLatest(String olderThanTimestamp, long count, List<Message> entries) {
        if (CollectionUtils.isEmpty(entries) || count < 1) {
            return new ArrayList<>();
        }
        HistoryHelper.sortMessages(entries);
        if (!StringUtils.isEmpty(olderThanTimestamp)) {
            long timestamp = DateFormatter.toMillis(olderThanTimestamp);
            // Only entries strictly older than the given timestamp are kept.
            List<Message> after = new ArrayList<>();
            for (Message entry : entries) {
                if (timestamp <= entry.getTimestamp()) {
                    break;
                }
                after.add(entry);
            }
            if (CollectionUtils.isEmpty(after)) {
                return new ArrayList<>();
            }
            entries = after;
        }
        int size = entries.size();
        // When count exceeds the size the start clamps to 0; the result is a subList view over the
        // list.
        return entries.subList(Math.max(0, (int) (size - count)), size);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int compare(long a, long b) {
        if (a > b) return 1;
        if (a < b) return -1;
        return 0;
    }
}
