package pending;

/**
 * Keeps request bodies that still have to be sent.
 */
public interface PendingStore {
}
