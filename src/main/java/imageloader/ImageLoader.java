package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows a picture on the device (a file path) in an image view; the placeholder stays when there
 * is none.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The placeholder shows until the file is read; the callback hears of a successful load only.
     */
    public void load(String path, ImageView view, Drawable placeholder, ImageLoadCallback callback) {
        // The placeholder goes in first, so a missing or unreadable file leaves it showing.
        view.setImageDrawable(placeholder);
        // decodeFile gives null for a missing or undecodable file. Decoding runs on the caller's
        // thread.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    public void displayImage(String path, ImageView view, Drawable placeholder) {
        load(path, view, placeholder, null);
    }

    /**
     * As displayImage, reading the file at about size pixels.
     */
    public void displayImageWithSize(String path, ImageView view, Drawable placeholder, int size) {
        // Never reports to a callback, even on success.
        view.setImageDrawable(placeholder);
        if (path == null) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions, not the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For a 4000x3000 file at size 500, this gives 3000/500 = 6, which the decoder rounds down
        // to 4. The max(1, ...) guards keep size 0 and a failed bounds read at 1.
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / Math.max(1, size));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
