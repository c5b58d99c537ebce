package app.net;

import java.io.Serializable;

/**
 * A remembered image: its key, source url, when it was stored and whether it was downloaded.
 */
public class CachedImage implements Serializable {
    /**
     * key names the store entry and url the image's source. LocalStorageImpl.get matches on either
     * of them.
     */
    public final String key;
    public final String url;
    public final long timestamp;
    public final boolean downloaded;

    public CachedImage(String key, String url, long timestamp, boolean downloaded) {
        this.key = key;
        this.url = url;
        this.timestamp = timestamp;
        this.downloaded = downloaded;
    }
}
