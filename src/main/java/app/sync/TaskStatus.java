/*
 * Lists the three states a pending task moves through, from pending to completed.
 */
package app.sync;

public enum TaskStatus {
    PENDING,            IN_PROGRESS,        COMPLETED,                };
