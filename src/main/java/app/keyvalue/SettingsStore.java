/*
 * Implements KeyValueStore by handing every read and write to one KeyValueStorage, built in the
 * constructor as a SqliteKeyValueStore wrapped in a CachedKeyValueStorage that receives the fixed
 * key set from getAllowedKeys. The typed getters fetch the raw object and cast it to the requested
 * type, returning the caller's default only when the stored value is null. Every typed put goes
 * through putValue, which turns a null value into a removal of the key.
 */
package app.keyvalue;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.platform.KeyValueStore;
import app.storage.CachedKeyValueStorage;
import app.storage.KeyValueStorage;

public class SettingsStore implements KeyValueStore {
    /**
     * Set once in the constructor and used by every read, write, clear and putAll below.
     */
    public KeyValueStorage store;

    public SettingsStore(Context context) {
        SqliteKeyValueStore sqliteKeyValueStore = new SqliteKeyValueStore(context);
        // The SQLite-backed store sits underneath the cache, and the allowed-key set is passed to
        // the cache layer rather than to the database layer.
        this.store = new CachedKeyValueStorage(sqliteKeyValueStore, getAllowedKeys());
    }

    @Override
    public Object getObject(String key) {
        return store.get(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = store.get(key);
        // A value of another type under this key makes the cast throw ClassCastException. For
        // example, a Boolean written with putBoolean and then read here fails instead of returning
        // the default.
        return value == null ? defaultValue : (String) value;
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        Object value = store.get(key);
        // The cast is strict. A Long written with putLong under the same key throws here rather
        // than being narrowed to an Integer.
        return value == null ? defaultValue : (Integer) value;
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        Object value = store.get(key);
        return value == null ? defaultValue : (Long) value;
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        Object value = store.get(key);
        return value == null ? defaultValue : (Float) value;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = store.get(key);
        return value == null ? defaultValue : (Boolean) value;
    }

    @Override
    public void putString(String key, String value) {
        putValue(key, value);
    }

    @Override
    public void putLong(String key, Long value) {
        putValue(key, value);
    }

    @Override
    public void putFloat(String key, Float value) {
        putValue(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        putValue(key, value);
    }

    @Override
    public void putSerializable(String key, Serializable value) {
        putValue(key, value);
    }

    // A null value removes the key instead of storing it
    public final void putValue(String key, Serializable value) {
        // Because a null write removes the key, a later typed getter finds no value and returns
        // its own default.
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public void putAll(Map<String, Serializable> data) {
        // The map goes to the storage as is. Its values skip putValue, so null values are not
        // turned into removals here.
        store.putAll(data);
    }

    @Override
    public String getValue(String key) {
        Object value = store.get(key);
        // Unlike getString, this has no default and returns null for an absent key.
        return value == null ? null : (String) value;
    }

    public final Set<String> getAllowedKeys() {
        // A new HashSet is built on each call, so changing the returned set does not affect the
        // set already given to the cache.
        return new HashSet<>(Arrays.asList(
                "sdkLanguage", "disableInAppConversation", "debugLogLimit",
                "enableTypingIndicatorAgent", "enableTypingIndicator", "fullPrivacy",
                "showConversationInfoScreen", "runtimeVersion", "sdkType",
                "disableAppLaunchEvent", "pluginVersion", "profileFormEnable",
                "requireNameAndEmail", "requireEmail", "hideNameAndEmail",
                "gotoConversationAfterContactUs", "showSearchOnNewConversation",
                "supportNotificationChannelId", "notificationIconId", "notificationLargeIconId",
                "app_reviewed", "defaultFallbackLanguageEnable", "conversationGreetingMessage",
                "conversationalIssueFiling", "showConversationResolutionQuestion",
                "showConversationResolutionQuestionAgent", "allowUserAttachments",
                "server_time_delta", "disableHelpshiftBrandingAgent", "disableHelpshiftBranding",
                "periodicReviewEnabled", "periodicReviewInterval", "periodicReviewType",
                "customerSatisfactionSurvey", "showConversationHistoryAgent",
                "enableDefaultConversationalFiling", "avatarTemplateUrl", "headerImageLocalPath",
                "agentFallbackImageLocalPath", "botFallbackImageLocalPath", "headerText"));
    }
}
