/*
 * Declares storage for PendingTask records keyed by a long id, with insert, find, full update,
 * status-only update and remove.
 */
package app.sync;

public interface PendingDao {
    void remove(long signature);

    void updateStatus(long signature, TaskStatus status);

    void insert(PendingTask task);

    PendingTask find(long signature);

    void update(PendingTask task);
}
