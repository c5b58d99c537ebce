package app.foreground;

import android.content.Context;

/**
 * Base for the two lifecycle sources; it keeps the app context and forwards background and
 * foreground changes to a single listener.
 */
public abstract class LifecycleDelegate {

    public Context context;
    public ForegroundListener listener;

    /**
     * Constructor
     *
     * @param context App context
     */
    public LifecycleDelegate(Context context)
    {
        this.context = context;
    }

    /**
     * Sets foreground listener
     *
     * @param value the {@link ForegroundListener} value
     */
    public void setListener(ForegroundListener value)
    {
        this.listener = value;
    }

    /**
     * Notifies that app moved to background
     */
    public void notifyBackground()
    {
        // With no listener set, the change is dropped, not queued.
        if (listener == null) return;
        listener.onBackground(context);
    }

    /**
     * Notifies that app came back to foreground
     */
    public void notifyForeground()
    {
        if (listener == null) return;
        listener.onForeground(context);
    }
}
