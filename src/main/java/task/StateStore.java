package task;

/**
 * Keeps the sync state of users.
 */
public interface StateStore {
    /**
     * Records the given status for the user; setSyncFlag marks it synced.
     */
    void saveState(Syncable entity, TaskStatus status);

    void setSyncFlag(Syncable entity, boolean synced);
}
