package download;

import app.platform.PlatformServices;
import app.res.SdkCore;
import core.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images (avatars, fallback images) into local files in the app's cache directory.
 */
public class ImageDownloader {
    /**
     * Told of the downloaded file (data = its path, eTag = the server's ETag), or of a failure
     * with the HTTP status (0 when the server could not be reached).
     */
    public interface Callback {
        void onSuccess(String url, String key, String eTag, String data);

        void onError(String url, int errorCode, String data);
    }

    public static void downloadImage(PlatformServices platform, TaskRunner taskRunner, String url, String key, Callback callback) {
        // The download runs on the calling thread, which blocks until the callback has run.
        download(url, key, null, callback);
    }

    /**
     * With refresh, the stored ETag is sent, so an unchanged avatar answers 304.
     */
    public static void downloadAvatar(PlatformServices platform, TaskRunner taskRunner, boolean refresh, String url, String key,
                                      String eTag, Callback callback) {
        download(url, key, refresh ? eTag : null, callback);
    }

    public static void download(String url, String key, String eTag, Callback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // An empty ETag is not sent.
            if (eTag != null && !eTag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", eTag);
            }
            int code = connection.getResponseCode();
            // A 304 for an unchanged avatar also lands here, reported as onError with code 304.
            if (code < 200 || code >= 300) {
                callback.onError(url, code, null);
                return;
            }
            // A new temporary file in the cache directory for each download. It is not deleted
            // here; the receiver of its path owns it.
            File file = File.createTempFile("image", null, SdkCore.getApplicationContext().getCacheDir());
            // Both streams are closed before onSuccess, so the file is complete when reported.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            callback.onSuccess(url, key, connection.getHeaderField("ETag"), file.getAbsolutePath());
        } catch (IOException e) {
            // An unreachable server or a failed copy gives code 0.
            callback.onError(url, 0, null);
        } finally {
            if (connection != null) {
                // The connection closes only after the callback returns.
                connection.disconnect();
            }
        }
    }
}
