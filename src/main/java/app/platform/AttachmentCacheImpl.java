package app.platform;

import android.content.Context;

import cache.AttachmentCache;

/**
 * AttachmentCache in the SDK's key-value store.
 */
public class AttachmentCacheImpl implements AttachmentCache {
    public final Context context;
    public final KeyValueStore store;

    public AttachmentCacheImpl(Context context, KeyValueStore store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void setSynced(Long userId, boolean synced) {
        store.putBoolean("user_synced_" + userId, synced);
    }

    @Override
    public void save(String userId, String text) {
        store.putString("user_text_" + userId, text);
    }

    /** Whether a token was kept for the user. */
    @Override
    public boolean contains(Long userId) {
        return store.getString("user_token_" + userId, null) != null;
    }

    @Override
    public void put(Long userId, String token) {
        store.putString("user_token_" + userId, token);
    }
}
