package app.foreground;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.TaskRunner;

/**
 * Shared fan-out point: the one delegate reports to this manager, which replays each change to
 * every registered listener on the task runner.
 */
public class LifecycleManager implements ForegroundListener {

    public List<ForegroundListener> listeners;
    public LifecycleDelegate delegate;

    /**
     * Guards the listener list; both adding and iterating hold it, so a listener added
     * mid-delivery waits for the loop to end.
     */
    public static final Object lock = new Object();

    public static LifecycleManager instance = new LifecycleManager();

    /**
     * Constructor
     */
    public LifecycleManager()
    {
        listeners = new ArrayList<ForegroundListener>();
    }

    /**
     * Retrieves synchronization lock
     *
     * @return {@link Object}
     */
    public static Object getLock()
    {
        return lock;
    }

    /**
     * Retrieves list of listeners
     *
     * @param target the {@link LifecycleManager} target
     * @return {@link List} of {@link ForegroundListener}
     */
    public static List getListeners(LifecycleManager target)
    {
        return target.listeners;
    }

    /**
     * Retrieves shared instance
     *
     * @return {@link LifecycleManager}
     */
    public static LifecycleManager getInstance()
    {
        return instance;
    }

    /*
     ******************************************************************
     ** Public
     ******************************************************************
     */

    /**
     * Initializes lifecycle state tracker
     *
     * @param app App instance
     * @param manual Use manual lifecycle update
     */
    public synchronized void init(Application app, boolean manual) {

        // Only the first call picks the delegate; later calls, even with a different manual flag,
        // change nothing.
        if (delegate != null) return;

        if (manual) {
            delegate = new ManualLifecycleDelegate(app);
        } else {
            delegate = new ForegroundTracker(app);
        }
        delegate.setListener(this);
    }

    /**
     * Adds lifecycle listener
     *
     * @param listener the {@link ForegroundListener} value
     */
    public void addListener(ForegroundListener listener) {
        // Duplicates are not filtered, so adding the same listener twice gives it two calls per
        // change.
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /*
     ******************************************************************
     ** ForegroundListener
     ******************************************************************
     */

    /**
     * Notifies the listeners that app came to foreground
     *
     * @param context App context
     */
    @Override
    public void onForeground(final Context context)
    {
        // Delivery happens later on the task runner, not on the caller's thread, so listeners see
        // changes after this method returns.
        TaskRunner.getInstance().post(new Runnable() {

            @Override
            public void run() {

                ForegroundListener listener;
                // A listener that calls addListener from another thread while this loop runs is
                // blocked until the loop finishes.
                synchronized (LifecycleManager.getLock()) {
                    Iterator<ForegroundListener> iter = LifecycleManager.getListeners(LifecycleManager.this).iterator();
                    while (iter.hasNext()) {
                        listener = iter.next();
                        listener.onForeground(context);
                    }
                }
            }
        });
    }

    /**
     * Notifies the listeners that app went to background
     *
     * @param context App context
     */
    @Override
    public void onBackground(final Context context)
    {
        TaskRunner.getInstance().post(new Runnable() {

            @Override
            public void run() {

                ForegroundListener listener;
                synchronized (LifecycleManager.getLock()) {
                    Iterator<ForegroundListener> iter = LifecycleManager.getListeners(LifecycleManager.this).iterator();
                    while (iter.hasNext()) {
                        listener = iter.next();
                        listener.onBackground(context);
                    }
                }
            }
        });
    }
}
