/*
 * States of a user's profile migration, as stored and reported by MigrationRunner.
 */
package migration;

public enum MigrationState {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
