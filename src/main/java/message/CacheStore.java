package message;

/**
 * Cache settings from the server.
 */
public class CacheStore {
}
