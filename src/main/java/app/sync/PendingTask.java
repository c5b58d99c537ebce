/*
 * Holds an immutable pending work record: the id it is stored under in PendingDao, its status and
 * its scope.
 */
package app.sync;

public class PendingTask {
    public final long id;

    public final TaskStatus status;

    public final TaskScope kind;

    public PendingTask(long signature, TaskStatus status, TaskScope kind) {
        this.id = signature;
        this.status = status;
        this.kind = kind;
    }
}
