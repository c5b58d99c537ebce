/*
 * Tracks whether the app has any started activity by counting the Application's activity start and
 * stop callbacks, and reports changes through the inherited notifyForeground and notifyBackground.
 * A start raises the foreground state unless it directly follows a stop caused by a configuration
 * change. A stop reports background once the start and stop counts are equal and no configuration
 * change is under way.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.res.PendingIntentHelper;

public class ForegroundTracker extends LifecycleDelegate implements Application.ActivityLifecycleCallbacks {

    public boolean inForeground, changingConfig;
    public int startCount, stopCount;

    /**
     * Constructor
     *
     * @param app App instance
     */
    public ForegroundTracker(Application app)
    {
        super(app);
        changingConfig = false;
        app.unregisterActivityLifecycleCallbacks(this);
        app.registerActivityLifecycleCallbacks(this);
        // When PendingIntentHelper.isAvailable() holds, one start is counted up front, so the
        // first stop balances it: startCount 1, one stop makes stopCount 1, and background is
        // reported.
        if (PendingIntentHelper.isAvailable()) {
            startCount ++;
            inForeground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        startCount ++;
        if (!changingConfig) {
            if (!inForeground) notifyForeground();
            inForeground = true;
        }
        // Clearing the flag here means only the start right after a configuration stop is skipped.
        changingConfig = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopCount ++;
        changingConfig = activity != null && activity.isChangingConfigurations();
        if (!changingConfig && startCount == stopCount) {
            inForeground = false;
            notifyBackground();
        }
    }
}
