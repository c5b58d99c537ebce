/*
 * Drives one Syncable's pending read-state task through PENDING, IN_PROGRESS and COMPLETED, using
 * the PendingDao record as the only store of status. start claims a pending task, then runs the
 * work on the executor: apply the conversation's read state, persist it, notify, and mark it
 * complete. Each transition writes the DAO first and then posts the listener callback through the
 * executor.
 */
package app.sync;

import app.platform.PlatformServices;
import conversation.ConversationHandle;
import core.Task;
import java.lang.ref.WeakReference;
import task.Syncable;

public class TaskRunner {

        public interface StatusListener {

                void onStatusChanged(Syncable s, TaskStatus from, TaskStatus to);
    }

    public core.TaskRunner executor;

    public Syncable item;

    /**
     * Held weakly so the runner does not keep the listener alive; once the listener is collected,
     * its callbacks are skipped.
     */
    public WeakReference<StatusListener> listener;

    public PendingDao dao;

    public TaskRunner(PlatformServices host, core.TaskRunner executor, Syncable s, StatusListener listener) {
        this.executor = executor;
        this.item = s;
        this.listener = new WeakReference<StatusListener>(listener);
        dao = host.getPendingDao();
    }

    /**
     * Synchronized so that two starts on this runner cannot both see PENDING. The status is
     * already IN_PROGRESS before the work is queued.
     */
    public synchronized void start() {
        TaskStatus status = currentStatus();
        if (status != TaskStatus.PENDING)
            return;

        final TaskStatus from = TaskStatus.PENDING;
        final TaskStatus to = TaskStatus.IN_PROGRESS;

        transition(from, to);
        executor.execute(new Task() {
            @Override
            public void execute() {
                ConversationHandle conversation = executor.getUserConversations().getConversation(item);
                conversation.getReadState().apply();
                conversation.persist();
                executor.getNotifier().notifyChanged(item);

                transition(to, TaskStatus.COMPLETED);
            }
        });
    }

    /**
     * Reads the DAO on every call, so the result reflects the latest stored record.
     */
    public TaskStatus currentStatus() {
        // no stored task means the work is already done
        PendingTask task = dao.find(item.getId());
        return task == null ? TaskStatus.COMPLETED : task.status;
    }

    /**
     * Only an IN_PROGRESS task goes back to PENDING. Work that is already queued is not cancelled
     * and still marks the task completed when it finishes.
     */
    public void pause() {
        TaskStatus status = currentStatus();

        if(status != TaskStatus.IN_PROGRESS)
            return;

        transition(status, TaskStatus.PENDING);
    }

    public final void transition(final TaskStatus from, final TaskStatus to) {
        // COMPLETED is recorded by deleting the row, which matches currentStatus treating a
        // missing row as COMPLETED.
        if (to == TaskStatus.COMPLETED)
            dao.remove(item.getId());
        else
            dao.updateStatus(item.getId(), to);

        executor.post(new Task() {
            @Override
            public void execute() {
                StatusListener listener = TaskRunner.this.listener.get();
                if (listener != null)
                    listener.onStatusChanged(item, from, to);
            }
        });
    }

}
