/*
 * Receives progress, completion and warning events for a share, each keyed by the item's path.
 */
package app.share;

public interface ShareCallback {
    void onProgress(String path, int progress);
    void onComplete(String path, String mimeType, String token);
    void onWarning(String path, int code);
}
