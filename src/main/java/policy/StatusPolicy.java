package policy;

/**
 * Tells which response status codes make a cached request id invalid.
 */
public interface StatusPolicy {
    /**
     * True when a response with this status code makes the cached request id invalid.
     */
    boolean isInvalidating(int statusCode);
}
