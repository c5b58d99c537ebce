package helpers;

import app.messaging.Conversation;
import cache.EventCache;
import chat.messages.Message;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HistoryHelper {
    /**
     * Oldest first, in place; equal times keep their order.
     */
    public static void sortMessages(List<? extends Message> messages) {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                // Long.compare rather than a subtraction cast to int, so large time gaps cannot
                // flip the sign.
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
    }

    /**
     * Oldest first, in place.
     */
    public static void sortConversations(List<Conversation> conversations) {
        // Collections.sort is stable, so conversations with equal times also keep their order.
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
    }

    /**
     * Number of stored messages of each conversation id.
     */
    public static Map<Long, Integer> getMessageCounts(EventCache store, List<Long> conversationIds) {
        return store.countByIds(conversationIds);
    }
}
