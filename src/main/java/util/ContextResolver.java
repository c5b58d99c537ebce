package util;

import android.content.Context;

/**
 * Gives the context the SDK should use for UI work: the application context.
 */
public final class ContextResolver {

    public static Context resolve(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when there is no application context.
        return app != null ? app : context;
    }
}
