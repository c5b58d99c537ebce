package config;

import java.util.HashMap;
import java.util.Map;

import app.platform.KeyValueStore;

/**
 * The SDK's configuration as kept in its key-value store: the install options and the app
 * session timer.
 */
public class ChatConfig {
    /** Where the downloaded copy of each fallback image is kept. */
    private static final Map<String, String> LOCAL_PATHS = new HashMap<>();

    static {
        // Each remote image URL key maps to the key under which its downloaded copy is kept.
        LOCAL_PATHS.put("agentFallbackImageUrl", "agentFallbackImageLocalPath");
        LOCAL_PATHS.put("botFallbackImageUrl", "botFallbackImageLocalPath");
        LOCAL_PATHS.put("headerImageUrl", "headerImageLocalPath");
    }

    public final KeyValueStore store;

    public ChatConfig(KeyValueStore store) {
        this.store = store;
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return store.getBoolean(key, false);
    }

    /** When the last app session was sent, in ms; 0 when none was. */
    public Long getLastSessionTime() {
        return store.getLong("lastSessionTime", 0L);
    }

    /** How long an app session lasts, in ms. */
    public long getSessionTimeout() {
        // The default is 15 minutes, 900000 ms.
        return store.getLong("sessionTimeout", 15 * 60 * 1000L);
    }

    public boolean isDeferredSendEnabled() {
        return store.getBoolean("enableDeferredSend", false);
    }

    /**
     * Stamps now as the last session time; getLastSessionTime returns it from then on.
     */
    public void resetSessionTimer() {
        store.putLong("lastSessionTime", System.currentTimeMillis());
    }

    public boolean isFeatureEnabled(String key) {
        return store.getBoolean(key, false);
    }

    /** Whether a resolution is accepted without asking the user. */
    public boolean isAutoAcceptEnabled() {
        return store.getBoolean("autoAcceptResolution", false);
    }

    public boolean isFallbackEnabled() {
        // Unlike the other flags, this one defaults to on.
        return store.getBoolean("fallbackImagesEnabled", true);
    }

    public String getAgentFallbackImageUrl() {
        return getString("agentFallbackImageUrl");
    }

    public String getBotFallbackImageUrl() {
        return getString("botFallbackImageUrl");
    }

    public String getHeaderImageUrl() {
        return getString("headerImageUrl");
    }

    /**
     * Despite the name, this returns the stored local path, not the remote URL.
     */
    public String getAgentFallbackUrl() {
        return getString("agentFallbackImageLocalPath");
    }

    public String getBotFallbackUrl() {
        return getString("botFallbackImageLocalPath");
    }

    public String getHeaderFallbackUrl() {
        return getString("headerImageLocalPath");
    }

    /** Keeps the downloaded copy of the fallback image of that key; other keys are ignored. */
    public void setFallbackImage(String key, String localPath) {
        // Keys outside LOCAL_PATHS map to null and are dropped.
        String target = LOCAL_PATHS.get(key);
        if (target != null) {
            store.putString(target, localPath);
        }
    }

    /** The avatar url of an agent: the avatar template with the agent's id filled in. */
    public String getAvatarUrlFor(String agentId) {
        String template = getString("avatarTemplateUrl");
        // Every "{id}" is replaced: ".../{id}/{id}.png" with id 7 gives ".../7/7.png". A missing
        // template or id gives null.
        return template == null || agentId == null ? null : template.replace("{id}", agentId);
    }

    /** How long a downloaded avatar is used before it is fetched again, in ms. */
    public long getAvatarMaxAge() {
        // The default is one day, 86400000 ms.
        return store.getLong("avatarCacheMaxAge", 24 * 60 * 60 * 1000L);
    }

    /** The name shown for the bot's messages. */
    public String getBotName() {
        // Each display name falls back to a fixed English default when none is stored.
        return store.getString("botName", "Bot");
    }

    /** The name shown for an agent who has none. */
    public String getAgentName() {
        return store.getString("agentName", "Agent");
    }

    /** The name shown for the support team. */
    public String getSupportName() {
        return store.getString("supportName", "Support");
    }
}
