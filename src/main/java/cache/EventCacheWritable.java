package cache;

/**
 * Write side of the SDK's conversation and message cache.
 */
public interface EventCacheWritable {
}
