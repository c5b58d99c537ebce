package conversation;

import app.platform.KeyValueStore;
import core.TaskRunner;

/**
 * The current user's unsent replies, kept (one per line) when their conversation was archived,
 * to fill the next one; a reply that has been sent is dropped from them.
 */
public class ReplyDrafts {
    public final TaskRunner core;

    public ReplyDrafts(TaskRunner core) {
        this.core = core;
    }

    /**
     * Only the first match is removed; nothing changes when no drafts are stored, text is null, or
     * it is not found.
     */
    public void markSent(String text) {
        KeyValueStore preferences = core.platform.getPreferences();
        String key = "user_text_" + core.getTaskManager().getCurrentTask().user.getUserId();
        String drafts = preferences.getString(key, null);
        if (drafts == null || text == null || !drafts.contains(text + "\n")) {
            return;
        }
        // Quoted so regex characters in the text match literally: drafts "hi\nok\n" minus "ok"
        // leave "hi\n".
        preferences.putString(key, drafts.replaceFirst(java.util.regex.Pattern.quote(text + "\n"), ""));
    }
}
