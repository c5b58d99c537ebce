package cache;

import app.store.MessageStore;

/**
 * The SDK's store of conversations and messages, with the users' history sync tokens.
 */
public interface EventCache extends MessageStore {
    /**
     * The token the server gave for syncing this user's history, or null.
     */
    String getSyncToken(long userId);
}
