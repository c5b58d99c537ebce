package app.feed;

import app.messaging.Conversation;
import chat.messages.Message;
import util.ObservableList;

/**
 * Draws the conversations of the history list.
 */
public interface EntryRenderer {
    boolean isExpanded(Conversation conversation);

    /**
     * The expanded state is passed in here; isExpanded reads it back per conversation.
     */
    void render(Conversation conversation, ObservableList<Message> entries, boolean expanded);

    void prepare(Conversation conversation);

    void setSelected(Conversation conversation, boolean selected);

    boolean canPage(Conversation conversation);
}
