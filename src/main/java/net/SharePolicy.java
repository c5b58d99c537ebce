package net;

import java.util.Map;

/**
 * How a transfer is authorised: the headers sent with it.
 */
public interface SharePolicy {
    /**
     * These headers are added to each transfer.
     */
    Map<String, String> getHeaders();
}
