/*
 * Runs a Worker for a Syncable entity and records its progress as a TaskStatus: the state is read
 * from the entity, written to the StateStore, and each write is posted through the TaskRunner to a
 * weakly held listener. sync is the synchronized core; start calls it on the caller's thread and
 * scheduleSync queues it on the executor, reporting API failures before rethrowing.
 */
package task;

import java.lang.ref.WeakReference;

import app.net.HttpStatus;

import app.platform.PlatformServices;

import reporting.ErrorReporter;

import core.Task;
import core.TaskRunner;

import errors.ApiException;
import errors.ErrorType;

public class SyncTask {
    /**
     * Weak, so the task does not keep the listener alive; once it is collected, setState skips
     * notifying.
     */
    public WeakReference<Listener> listenerRef;

    public StateStore stateStore;
    public Syncable entity;
    public Worker worker;
    public TaskRunner executor;
    public PlatformServices dataSource;

    public SyncTask(PlatformServices dataSource, TaskRunner executor, Syncable entity, StateStore stateStore, Worker worker, Listener listener) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.entity = entity;
        this.stateStore = stateStore;
        this.worker = worker;
        this.listenerRef = new WeakReference<>(listener);
    }

    public TaskStatus getState() {
        return entity.getStatus();
     }

    public void start() {
        sync();
    }

    public void cancel() {
        TaskStatus state = getState();

        if (state == TaskStatus.IN_PROGRESS) {
            // Only rewrites the saved state from IN_PROGRESS to NOT_STARTED; the worker is not
            // touched here.
            setState(state, TaskStatus.NOT_STARTED);
        }
    }

    public void scheduleSync() {
        TaskStatus state = getState();

        // Skips queueing for these states; sync checks again under its lock when the task runs.
        if (state == TaskStatus.COMPLETED || state == TaskStatus.IN_PROGRESS) {
            return;
        }

        executor.execute(new Task() {
            @Override
            public void execute() {
                try {
                    runSyncTask(SyncTask.this);

                } catch (ApiException e) {
                    executorOf(SyncTask.this).getErrorReporter().report(ErrorReporter.Category.SYNC_USER, e.getCode());
                    // Rethrown on the executor's thread after the report with the SYNC_USER
                    // category and the error code.
                    throw e;
                }
            }
        });
    }

    public final synchronized void sync() {
        TaskStatus oldState = getState();

        // Runs only from NOT_STARTED or FAILED, so a completed task is never synced again here.
        if (oldState != TaskStatus.NOT_STARTED && oldState != TaskStatus.FAILED) {
            return;
        }

        setState(oldState, TaskStatus.IN_PROGRESS);

        try {
            worker.run();
            // Every notification carries oldState as from: starting at FAILED, the listener sees
            // FAILED to IN_PROGRESS, then FAILED to COMPLETED.
            setState(oldState, TaskStatus.COMPLETED);

        } catch (ApiException e) {
            // A NOT_FOUND answer counts as done: the sync flag is cleared, the user cache marks
            // the entity unsynced, and nothing is thrown.
            if (e.getCode() == HttpStatus.NOT_FOUND) {
                setState(oldState, TaskStatus.COMPLETED);

                stateStore.setSyncFlag(entity, false);
                dataSource.getUserCache().setSynced(entity.getId(), false);

                return;
            }

            // Retriable API errors are rethrown to the caller, while NON_RETRIABLE ones only leave
            // the state FAILED.
            if (e.errorCode != ErrorType.NON_RETRIABLE) {
                setState(oldState, TaskStatus.FAILED);
                throw e;
            }

            setState(oldState, TaskStatus.FAILED);
        } catch (RuntimeException e) {
            // Any other failure is marked FAILED too, so a later sync or scheduleSync retries it.
            setState(oldState, TaskStatus.FAILED);
            throw e;
        }
    }

    public final void setState(final TaskStatus from, final TaskStatus to) {
        WeakReference<Listener> weakRef = this.listenerRef;
        final Listener listener = weakRef != null ? weakRef.get() : null;

        // Saved before the listener task is posted, so the store holds the new state before the
        // listener can run.
        stateStore.saveState(entity, to);

        if (listener != null) {
            executor.post(new Task() {
                @Override
                public void execute() {
                    listener.onStateChanged(entityOf(SyncTask.this), from, to);
                }
            });
        }
    }

    public static void runSyncTask(SyncTask task) { task.sync(); }

    public static Syncable entityOf(SyncTask task) { return task.entity; }

    public static TaskRunner executorOf(SyncTask task) {
        return task.executor;
    }

    public interface Listener {
        void onStateChanged(Syncable entity, TaskStatus from, TaskStatus to);
    }
}
