/*
 * Implements PendingDao over TraceDatabase, dropping calls that have null tasks or ids outside
 * each method's accepted range.
 */
package session;

import app.sync.PendingDao;
import app.sync.PendingTask;
import app.sync.TaskStatus;

public class PendingTaskAdapter implements PendingDao {
    public final TraceDatabase database;

    public PendingTaskAdapter(TraceDatabase database) {
        this.database = database;
    }

    @Override
    public void remove(long id) {
        // Only positive ids are deleted, so zero is ignored here, while updateStatus and find both
        // accept zero.
        if (id > 0) {
            database.deletePendingTask(id);
        }
    }

    @Override
    public void updateStatus(long id, TaskStatus status) {
        if (id >= 0 && status != null) {
            database.updatePendingTaskStatus(id, status);
        }
    }

    @Override
    public void insert(PendingTask pendingTask) {
        if (pendingTask == null) return;
        database.insertPendingTask(pendingTask);
    }

    @Override
    public PendingTask find(long taskId) {
        // Negative ids return null without a database lookup.
        if (taskId < 0) return null;
        return database.getPendingTask(taskId);
    }

    @Override
    public void update(PendingTask pendingTask) {
        if (pendingTask == null) return;
        database.updatePendingTask(pendingTask);
    }
}
