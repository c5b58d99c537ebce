package feed;

import status.ConversationStatus;

/**
 * Listener of a conversation, told when its status changes.
 */
public interface Settings {
    /**
     * Called with the new status each time it changes.
     */
    void onStatusChanged(ConversationStatus status);
}
