package app.foreground;

import android.content.Context;

/**
 * Receives app-wide foreground and background changes along with the app context.
 */
public interface ForegroundListener {

    /**
     * Called when the app comes to foreground
     *
     * @param context App context
     */
    void onForeground(Context context);

    /**
     * Called when the app goes to background
     *
     * @param context App context
     */
    void onBackground(Context context);
}
