package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows a picture on the device (a file path) in an image view.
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
        view.setImageDrawable(placeholder);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }
}
