package cache;

import app.net.HttpStatus;
import policy.StatusPolicy;

/**
 * Idempotent request ids are dropped once the server gave a final answer; only a server error
 * keeps the id, so the retry is recognised as the same request.
 */
public class ResponseCache implements StatusPolicy {
    @Override
    public boolean isInvalidating(int statusCode) {
        // With the standard 500, a 200 or 404 invalidates the id, while a 503 keeps it for the
        // retry.
        return statusCode < HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
