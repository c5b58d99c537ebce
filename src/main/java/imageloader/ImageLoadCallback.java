package imageloader;

public interface ImageLoadCallback {
    /**
     * Called only after the bitmap is on the view, and never when loading fails.
     */
    void onSuccess();
}
