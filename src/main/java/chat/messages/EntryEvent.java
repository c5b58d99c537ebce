package chat.messages;

import app.messaging.Conversation;

/**
 * A change that concerns one conversation of the history list, named by entryId.
 */
public class EntryEvent {
    public long entryId;
    public Conversation entry;

    public EntryEvent(long entryId) {
        this.entryId = entryId;
    }

    /**
     * entry stays null until set; entryId alone names the conversation.
     */
    public void setEntry(Conversation entry) {
        this.entry = entry;
    }
}
