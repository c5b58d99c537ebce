/*
 * Builds a page of conversations with their messages from the event cache for the client's
 * account. With no latest_id it returns the newest conversations. With one, it first tops up the
 * conversation whose title equals latest_id with older messages, then fills the rest of count from
 * earlier conversations. Candidates pass filters for hidden, empty rejected pre-issue and open
 * conversations. selectToLimit then takes conversations newest-first until count messages are
 * covered. Their messages are loaded in one batch and trimmed from the oldest end.
 */
package app.history;

import util.CollectionUtils;
import util.StringUtils;
import dates.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cache.EventCache;
import helpers.HistoryHelper;
import app.messaging.Conversation;
import chat.messages.Message;
import status.ConversationStatus;
import task.Syncable;

public class ServerMessageSource extends MessageSource {

    public Syncable client;

    public ServerMessageSource(Syncable client, EventCache store) {
        super(store);
        this.client = client;
    }

    @Override
    public List<Conversation> fetch(String latest_id, String olderThanTimestamp, long count) {
        List<Conversation> conversations = this.store.observeThreads(client.getId()).getValue();
        if (conversations.isEmpty()) {
            return new ArrayList<>();
        }
        HistoryHelper.sortConversations(conversations);
        // An empty latest_id marks a first page; any other value means paging backward.
        final boolean requestingNewerChats = StringUtils.isEmpty(latest_id);
        List<Conversation> output = new ArrayList<>();
        if (!requestingNewerChats) {
            // After filterBefore, the last element is the newest conversation at or before the
            // cursor time.
            conversations = filterBefore(latest_id, conversations);
            if (!CollectionUtils.isEmpty(conversations)) {
                Conversation first = conversations.get(conversations.size() - 1);
                // Only a conversation whose title equals the cursor is continued. count drops by
                // the messages taken, so 8 taken from a count of 20 leaves 12 for earlier
                // conversations. It is removed either way so it cannot be returned twice.
                if (first.getTitle().equals(latest_id)) {
                    List<Message> entries = this.store.observeMessages(first.id).getValue();
                    entries = takeLatest(olderThanTimestamp, count, entries);
                    if (!CollectionUtils.isEmpty(entries)) {
                        first.setEntries(entries);
                        output.add(first);
                        count -= entries.size();
                    }
                    conversations.remove(first);
                }
            }
        }
        // A count of zero or less means the continued conversation already filled the page.
        if (count < 1) {
            return output;
        }
        if (requestingNewerChats) {
            // On a first page the newest conversation is kept even if hidden: only the ones before
            // it are filtered, and it is appended back at the end. A single conversation is kept
            // unfiltered.
            int lastIndex = conversations.size() - 1;
            if (lastIndex > 0) {
                Conversation conversation = conversations.get(lastIndex);
                conversations = conversations.subList(0, lastIndex);
                conversations = withoutHidden(conversations);
                conversations.add(conversation);
            }
        }
        else {
            conversations = withoutHidden(conversations);
        }

        conversations = withoutPreissueRejected(conversations);

        Conversation toPin = null;
        // All open conversations are dropped except the last open one found, which on a first page
        // is appended as the newest entry.
        if (requestingNewerChats) {
            toPin = findPinned(conversations);
            conversations = excludeLocked(conversations);
            if (toPin != null) {
                conversations.add(toPin);
            }
        }
        else {
            conversations = excludeLocked(conversations);
        }
        conversations = selectToLimit(count, conversations);
        List<Long> ids = new ArrayList<>();
        Map<Long, Conversation> lookup = new HashMap<>();
        for (Conversation conversation : conversations) {
            ids.add(conversation.id);
            lookup.put(conversation.id, conversation);
        }
        // Messages for every selected conversation come from one store call and are attached
        // through the id lookup; messages for other ids are skipped.
        List<Message> messages = this.store.findMessagesByIds(ids);
        for (Message message : messages) {
            if (lookup.containsKey(message.conversationId)) {
                lookup.get(message.conversationId).entries.add(message);
            }
        }
        int size = 0;
        // Walks newest to oldest, adding each conversation's message count; a conversation that
        // would push the total past count keeps only its newest count minus size messages. With
        // count 10, a newest conversation of 6 and an older one of 7, the older one keeps its
        // newest 4.
        for (int k = conversations.size() - 1; k >= 0; k--) {
            Conversation conversation = conversations.get(k);
            if (conversation.entries.size() + size > count) {
                HistoryHelper.sortMessages(conversation.entries);
                List<Message> entries = new ArrayList<>(conversation.entries);
                conversation.entries.clear();
                entries = entries.subList(entries.size() - (int) (count - size), entries.size());
                conversation.entries.addAll(entries);
            }
            else {
                size += conversation.entries.size();
            }
        }
        // Selected conversations go in front of the continued one, which is newer than all of
        // them, keeping oldest-first order.
        output.addAll(0, conversations);
        for (Conversation conversation: output) {
            HistoryHelper.sortMessages(conversation.entries);
        }
        return output;
    }

    /**
     * Expects conversations in ascending time and stops at the first one newer than the cursor.
     * With the cursor at 100, timestamps 50, 100, 150 give [50, 100]. Here latest_id is parsed as
     * a timestamp.
     */
    public final List<Conversation> filterBefore(String latest_id, List<Conversation> conversations) {
        if (CollectionUtils.isEmpty(conversations) || StringUtils.isEmpty(latest_id)) {
            return conversations;
        }
        // Keeps conversations up to and including the given timestamp.
        long timestamp = DateFormatter.toMillis(latest_id);
        List<Conversation> after = new ArrayList<>();
        for (int i = 0; i < conversations.size(); i++) {
            Conversation existing = conversations.get(i);
            int result = compare(existing.getTimestamp(), timestamp);
            if (result > 0) {
                break;
            }
            after.add(existing);
        }
        return after;
    }

    /**
     * Takes conversations from the end of the list backward, summing their stored message counts
     * until the sum reaches limit, then restores list order. With limit 10 and newest-first counts
     * 4, 3, 5, the sums 4, 7, 12 take all three.
     */
    public final List<Conversation> selectToLimit(long limit, List<Conversation> eligible) {
        List<Long> ids = new ArrayList<>();
        for (Conversation conversation : eligible) {
            ids.add(conversation.id);
        }
        Map<Long, Integer> counts = this.store.countByIds(ids);
        int k = eligible.size() - 1;
        int size = 0;
        List<Conversation> conversations = new ArrayList<>();
        while (k >= 0) {
            Conversation conversation = eligible.get(k);
            int conversationSize = counts.get(conversation.id);
            conversations.add(conversation);
            size += conversationSize;
            if (size >= limit) {
                break;
            }
            k -= 1;
        }
        Collections.reverse(conversations);
        return conversations;
    }

    /**
     * Always returns a new list, so callers can append to it.
     */
    public final List<Conversation> withoutHidden(List<Conversation> eligible) {
        List<Conversation> conversations = new ArrayList<>();
        if (eligible.isEmpty()) {
            return conversations;
        }
        int size = eligible.size();
        for (int i = 0; i < size; i++) {
            Conversation item = eligible.get(i);
            if (item.visible) {
                conversations.add(item);
            }
        }
        return conversations;
    }

    /**
     * Keeps only conversations whose isOpen is false, in a new list.
     */
    public final List<Conversation> excludeLocked(List<Conversation> eligible) {
        List<Conversation> conversations = new ArrayList<>();
        if (eligible.isEmpty()) {
            return conversations;
        }
        for (Conversation conversation : eligible) {
            if (!conversation.isOpen()) {
                conversations.add(conversation);
            }
        }
        return conversations;
    }

    /**
     * Drops pre-issue conversations with a REJECTED resolution whose message count is zero; a
     * conversation with no count entry is kept. A copy is returned even when nothing matches.
     */
    public final List<Conversation> withoutPreissueRejected(List<Conversation> eligible) {
        List<Conversation> filtered = new ArrayList<>();
        if (eligible.isEmpty()) {
            return filtered;
        }
        List<Long> rejectedIds = new ArrayList<>();
        for (Conversation conversation : eligible) {
            if (conversation.resolution == ConversationStatus.REJECTED && "preissue".equals(conversation.kind)) {
                rejectedIds.add(conversation.id);
            }
        }
        if (rejectedIds.isEmpty()) {
            filtered.addAll(eligible);
            return filtered;
        }
        Map<Long, Integer> attachmentCounts = HistoryHelper.getMessageCounts(this.store, rejectedIds);
        for (Conversation conversation : eligible) {
            Integer attachmentCount = attachmentCounts.get(conversation.id);
            if (attachmentCount != null && attachmentCount == 0) {
                continue;
            }
            filtered.add(conversation);
        }
        return filtered;
    }

    /**
     * Returns the last open conversation in list order, the newest under an ascending sort, or
     * null if none is open.
     */
    public final Conversation findPinned(List<Conversation> conversations) {
        if (CollectionUtils.isEmpty(conversations)) {
            return null;
        }
        Conversation pinned = null;
        for (Conversation conversation : conversations) {
            if (conversation.isOpen()) {
                pinned = conversation;
            }
        }
        return pinned;
    }
}
