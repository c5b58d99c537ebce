package app.platform;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import app.net.CachedImage;
import local.LocalStorage;

/**
 * Remembers images in the SDK's shared preferences: "url\ttime\tdownloaded" under the image key.
 */
public class LocalStorageImpl implements LocalStorage {
    public final SharedPreferences prefs;

    public LocalStorageImpl(Context context) {
        this.prefs = context.getSharedPreferences("__hs_image_store", Context.MODE_PRIVATE);
    }

    /** The image stored under this key, or the one whose source is this url. */
    @Override
    public CachedImage get(String url) {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Failure marks share this preferences file but hold a long, not tab text, so they are
            // skipped.
            if (e.getKey().startsWith("failed:")) {
                continue;
            }
            // A limit of 3 keeps any later tabs in the last part. Example: "u\t17\ttrue" gives
            // ["u", "17", "true"].
            String[] parts = String.valueOf(e.getValue()).split("\t", 3);
            if (e.getKey().equals(url) || parts[0].equals(url)) {
                return new CachedImage(e.getKey(), parts[0], Long.parseLong(parts[1]), Boolean.parseBoolean(parts[2]));
            }
        }
        return null;
    }

    @Override
    public void put(String key, CachedImage image) {
        // apply() writes to disk in the background; the in-memory value changes at once.
        prefs.edit().putString(key, image.url + "\t" + image.timestamp + "\t" + image.downloaded).apply();
    }

    @Override
    public void markFailed(String url, long time, boolean failed) {
        if (failed) {
            prefs.edit().putLong("failed:" + url, time).apply();
        } else {
            prefs.edit().remove("failed:" + url).apply();
        }
    }
}
