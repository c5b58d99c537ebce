package cache;

/**
 * Per-user bits the SDK keeps between runs: sync flags and cached text.
 */
public interface UserCache {
    /**
     * Keyed by the numeric user id, while saveText takes the id as a String.
     */
    void setSynced(Long userId, boolean synced);

    void saveText(String userId, String text);

    boolean hasToken(Long userId);

    void putToken(Long userId, String token);
}
