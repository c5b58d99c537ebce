package local;

import app.net.CachedImage;

/**
 * Remembers downloaded images by key.
 */
public interface LocalStorage {
    /**
     * put takes a key, while get and markFailed take a url, so callers must pass the same string.
     */
    CachedImage get(String url);

    void put(String key, CachedImage image);

    void markFailed(String url, long time, boolean failed);
}
