/*
 * Fetches the one conversation with id messageId from the event cache. It attaches that
 * conversation's newest count messages older than olderThanTimestamp; latest_id plays no part. A
 * missing conversation gives an empty list; otherwise the result is a single-element list that
 * cannot be resized.
 */
package app.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cache.EventCache;
import helpers.HistoryHelper;
import app.messaging.Conversation;
import chat.messages.Message;

public class SingleMessageSource extends MessageSource {

    public Long messageId;

    public SingleMessageSource(EventCache store, Long messageId) {
        super(store);
        this.messageId = messageId;
    }

    @Override
    public List<Conversation> fetch(String latest_id, String olderThanTimestamp, long count) {
        Conversation conversation = this.store.getThread(messageId);
        if (conversation == null) {
            return new ArrayList<>();
        }
        List<Message> entries = this.store.observeMessages(messageId).getValue();
        entries = takeLatest(olderThanTimestamp, count, entries);
        conversation.setEntries(entries);
        // Sorts the trimmed entries once they are attached to the conversation.
        HistoryHelper.sortMessages(conversation.entries);
        return Collections.singletonList(conversation);
    }
}
