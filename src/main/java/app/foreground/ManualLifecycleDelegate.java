/*
 * Delegate that only stores the context and an active flag, which starts false, and registers no
 * lifecycle callbacks.
 */
package app.foreground;

import android.content.Context;

public class ManualLifecycleDelegate extends LifecycleDelegate {

    public boolean active;

    /**
     * Constructor
     *
     * @param context App context
     */
    public ManualLifecycleDelegate(Context context) {
        super(context);
        active = false;
    }
}
