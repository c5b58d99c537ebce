package cache;

/**
 * Per-user bits the SDK keeps between runs: sync flags and cached text.
 */
public interface AttachmentCache {
    void setSynced(Long userId, boolean synced);

    void save(String userId, String text);

    boolean contains(Long userId);

    void put(Long userId, String token);
}
