package task;

/**
 * Sync states kept per entity; SyncTask reads and writes these through the entity.
 */
public enum TaskStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
