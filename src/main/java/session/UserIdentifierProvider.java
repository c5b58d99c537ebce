package session;

import app.platform.KeyValueStore;

public class UserIdentifierProvider implements UserIdentifierSource {
    public final KeyValueStore preferences;

    public UserIdentifierProvider(KeyValueStore preferences) {
        this.preferences = preferences;
    }

    /**
     * returns the stored user-identifier string.
     *
     * @return user-identifier string, or an empty string if none is stored.
     */
    @Override
    public String getUserIdentifier() {
        // Absence is signalled by the empty default rather than null, so callers should test for
        // emptiness.
        return preferences.getString("userMetaIdentifier", "");
    }
}
