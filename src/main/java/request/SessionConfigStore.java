package request;

import java.util.Map;
import java.util.Set;

/**
 * The request store of a session: namespaced request ids (for idempotent retries), plain
 * values and the server time offset.
 */
public interface SessionConfigStore extends KeyValueStore {
    String getValue(String namespace, String key);

    void remove(String namespace, String key);

    Map<String, String> getAll(String namespace);

    /**
     * Request ids kept for idempotent retries; clearRequestIds drops all of them.
     */
    Set<String> getRequestIds();

    void clearRequestIds();
}
