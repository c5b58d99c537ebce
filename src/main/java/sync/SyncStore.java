package sync;

/**
 * Stores sync bookkeeping.
 */
public interface SyncStore {
}
