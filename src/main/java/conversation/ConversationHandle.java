package conversation;

/**
 * A user's conversation state as the read-state sync sees it: when the user's and the
 * conversation's read states were last synced, and the read state to apply.
 */
public interface ConversationHandle {
    interface ReadState {
        void apply();
    }

    /**
     * These times are boxed Longs, so either can be null.
     */
    Long getUserSyncTime();

    Long getConversationSyncTime();

    void setConversationSyncTime(Long time);

    ReadState getReadState();

    void persist();
}
