package conversation;

import app.platform.PlatformServices;
import core.TaskRunner;
import task.Syncable;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the read state of a user's conversations; one per user, so a time set through it is seen
 * by the sync that applies it.
 */
public class UserConversations {
    public final PlatformServices platform;
    public final TaskRunner core;

    public UserConversations(PlatformServices platform, TaskRunner core) {
        this.platform = platform;
        this.core = core;
    }

    /**
     * Keyed by user id.
     */
    public final Map<Long, ConversationHandle> handles = new HashMap<>();

    /**
     * Synchronized so concurrent callers for one user get the same handle, and a time set on it is
     * the one its sync applies.
     */
    public synchronized ConversationHandle getConversation(Syncable user) {
        ConversationHandle handle = handles.get(user.getId());
        if (handle == null) {
            handle = new UserReadState(platform, core, user);
            handles.put(user.getId(), handle);
        }
        return handle;
    }
}
