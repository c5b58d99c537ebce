package app.platform;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.share.ShareCallback;
import app.share.ShareItem;
import app.share.Sharer;
import net.SharePolicy;

/**
 * Downloads attachments into the app's storage on a background thread, telling the callback the
 * progress in percent, then the saved file (the token), or a warning with the HTTP status (-1 when
 * the transfer failed); each under the item's path. The file keeps the item's name, in a folder of
 * its URL's own, so two files of one name keep their own bytes.
 */
public class SharerImpl implements Sharer {
    public final Context context;
    public final KeyValueStore store;
    /**
     * One thread, so downloads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SharerImpl(Context context, KeyValueStore store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void share(final ShareItem item, final ShareScope scope, final SharePolicy policy, final ShareCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(item, scope, policy, callback);
            }
        });
    }

    private File directory(ShareScope scope) {
        // INTERNAL_ONLY never uses external storage. EXTERNAL_ONLY with no external storage yields
        // null, which is reported as a warning with -1.
        File external = scope == ShareScope.INTERNAL_ONLY ? null : context.getExternalFilesDir("Support");
        if (external == null && scope != ShareScope.EXTERNAL_ONLY) {
            return new File(context.getFilesDir(), "Support");
        }
        return external;
    }

    private void download(ShareItem item, ShareScope scope, SharePolicy policy, ShareCallback callback) {
        HttpURLConnection conn = null;
        try {
            File dir = directory(scope);
            // A name-based UUID of the URL, so one URL always maps to the same folder and a later
            // download of it replaces the file.
            dir = dir == null ? null : new File(dir, UUID.nameUUIDFromBytes(item.path.getBytes(StandardCharsets.UTF_8)).toString());
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                callback.onWarning(item.path, -1);
                return;
            }
            conn = (HttpURLConnection) new URL(item.path).openConnection();
            if (policy != null) {
                for (Map.Entry<String, String> h : policy.getHeaders().entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 2xx is passed on, and nothing is written.
            if (code < 200 || code >= 300) {
                callback.onWarning(item.path, code);
                return;
            }
            // -1 when the length is unknown, which keeps the percent at 0.
            long total = conn.getContentLengthLong();
            File target = new File(dir, item.name);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Long arithmetic. With a total of 20000, 8192 bytes read give 40 and 16384
                    // give 81.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only a change in percent reaches the callback.
                    if (percent != last) {
                        last = percent;
                        callback.onProgress(item.path, percent);
                    }
                }
            }
            // The server's content type wins over the item's.
            String mime = conn.getContentType() != null ? conn.getContentType() : item.mimeType;
            callback.onComplete(item.path, mime, target.getAbsolutePath());
        } catch (IOException e) {
            callback.onWarning(item.path, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
