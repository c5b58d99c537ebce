/*
 * Decides whether a sync item needs a pending read-state task and records that task through the
 * host's PendingDao. markRead compares the incoming user and conversation times with the sync
 * times stored on the conversation. It queues at most one task, preferring user scope, and then
 * stores the new conversation time.
 */
package app.sync;

import app.platform.PlatformServices;
import conversation.ConversationHandle;
import core.TaskRunner;
import task.Syncable;

public class ReadStateUpdater {

        public PlatformServices host;

        public TaskRunner repository;

        public ReadStateUpdater(PlatformServices host, TaskRunner repository) {
        this.host = host;
        this.repository = repository;
    }

    public void markRead(Syncable s, Long userTime, Long conversationTime) {
        ConversationHandle conversation = repository.getUserConversations().getConversation(s);

        // User scope wins: conversation scope is checked only when the user time does not call for
        // a sync.
        if (shouldSyncUser(userTime, conversation.getUserSyncTime())) {
            enqueue(s, TaskScope.USER);
        } else {
            if (shouldSyncConversation(conversationTime, conversation.getConversationSyncTime())) {
                enqueue(s, TaskScope.CONVERSATION);
            }
        }

        // Runs after the comparison, so the check above sees the previously stored time; a null
        // time leaves the stored value unchanged.
        if (conversationTime != null) {
                        conversation.setConversationSyncTime(conversationTime);
        }
    }

    /**
     * The same test as shouldSyncUser with the operands written the other way round. Remote 5 and
     * local 3 give true; remote 5 and local 5 give false.
     */
    public final boolean shouldSyncConversation(Long remote, Long local) {
        return remote != null && (local == null || local < remote);
    }

    // true when a remote value exists and the local one is missing or older
    public final boolean shouldSyncUser(Long remote, Long local) {
        return remote != null && (local == null || remote > local);
    }

    public final void enqueue(Syncable s, TaskScope kind) {
        PendingTask task = new PendingTask(s.getId(), TaskStatus.PENDING, kind);
        PendingDao dao = host.getPendingDao();
        // Insert-or-update by item id keeps a single record per item. A later call overwrites the
        // scope and resets the status to PENDING.
        if (dao.find(s.getId()) == null) {
            dao.insert(task);
        } else {
            dao.update(task);
        }
    }

}
