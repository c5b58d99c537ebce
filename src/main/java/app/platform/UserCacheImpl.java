package app.platform;

import android.content.Context;

import cache.UserCache;

/**
 * UserCache in the SDK's key-value store.
 */
public class UserCacheImpl implements UserCache {
    public final Context context;
    public final KeyValueStore store;

    public UserCacheImpl(Context context, KeyValueStore store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void setSynced(Long userId, boolean synced) {
        // One key per user, e.g. "user_synced_42"; a null id gives "user_synced_null".
        store.putBoolean("user_synced_" + userId, synced);
    }

    @Override
    public void saveText(String userId, String text) {
        // Same key pattern with the String id: "user_text_" plus the id.
        store.putString("user_text_" + userId, text);
    }

    /** Whether a token was kept for the user. */
    @Override
    public boolean hasToken(Long userId) {
        // Only a stored non-null string counts as a token.
        return store.getString("user_token_" + userId, null) != null;
    }

    @Override
    public void putToken(Long userId, String token) {
        store.putString("user_token_" + userId, token);
    }
}
