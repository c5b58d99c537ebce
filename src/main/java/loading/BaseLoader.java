package loading;

import android.content.Context;

/**
 * Base of the SDK's loaders: the app context and the loader's settings.
 */
public class BaseLoader {
    public final Context context;
    public final LoaderConfig config;

    /**
     * Both fields are final, so a loader's context and settings never change.
     */
    public BaseLoader(Context context, LoaderConfig config) {
        this.context = context;
        this.config = config;
    }
}
