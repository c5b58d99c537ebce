/*
 * Declares per-thread settings keyed by a long thread id. Values are written through put methods
 * and read through get or is methods, and cover text, title, summary, note, label, timestamp,
 * flag, enabled state, options and screenshot status. Separately, save and findByName store and
 * look up KeyedItem records by string.
 */
package app.store;

import settings.ScreenshotInfo;
import settings.SettingsOptions;

public interface PreferenceStore {
    void clearFlags(long threadId);

    boolean isFlagged(long threadId);

    void clearEntry(long threadId);

    String getText(long threadId);

    void putText(long threadId, String value);

    void putTitle(long threadId, String title);

    void putOptions(long threadId, SettingsOptions options);

    KeyedItem findByName(String name);

    void putStatus(long threadId, ScreenshotInfo info);

    String getHeader(long threadId);

    String getSummary(long threadId);

    void putSummary(long threadId, String value);

    void putFlag(long threadId, boolean pinned);

    void putNote(long threadId, String value);

    void putLabel(long threadId, String label);

    void putTimestamp(long threadId, long timestamp);

    Long getTimestamp(long threadId);

    String getLabel(long threadId);

    ScreenshotInfo getStatus(long threadId);

    SettingsOptions getOptions(long threadId);

    void putEnabled(long threadId, boolean enabled);

    String getPath(long threadId);

    boolean isEnabled(long threadId);

    void save(String key, KeyedItem item);
}
