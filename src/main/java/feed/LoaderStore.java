package feed;

import app.messaging.Conversation;

import java.util.List;

/**
 * Where the conversations fetched by a history sync are kept.
 */
public interface LoaderStore {
    /**
     * UserTask replaces its whole list with these, in this order.
     */
    void storeConversations(List<Conversation> conversations);
}
