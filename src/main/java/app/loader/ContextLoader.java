/*
 * Adds no behavior of its own and only passes an Android Context and a LoaderConfig on to
 * BaseLoader.
 */
package app.loader;

import android.content.Context;
import loading.BaseLoader;
import loading.LoaderConfig;

public class ContextLoader extends BaseLoader {
    public ContextLoader(Context context, LoaderConfig config) {
        super(context, config);
    }
}
