package cache;

/**
 * Read side of the SDK's conversation and message cache.
 */
public interface EventCache {
}
