package state;

import android.content.Context;

import app.foreground.ForegroundListener;
import app.foreground.LifecycleManager;
import core.Task;
import core.TaskRunner;

/**
 * Runs the SDK's app-lifecycle work while started: on foreground the app launch is tracked and
 * failed work is retried; on background the pending analytics events are flushed.
 */
public class StateMachine implements ForegroundListener {
    public final TaskRunner core;
    public volatile boolean running;
    private boolean listening;

    public StateMachine(TaskRunner core) {
        this.core = core;
    }

    public synchronized void start() {
        running = true;
        core.getNotifier().state = "started";
        if (!listening) {
            listening = true;
            LifecycleManager.getInstance().addListener(this);
        }
    }

    public void stop() {
        running = false;
        core.getNotifier().state = "stopped";
    }

    @Override
    public void onForeground(Context context) {
        if (!running) {
            return;
        }
        core.execute(new Task() {
            @Override
            public void execute() {
                core.getAnalytics().trackAppLaunch(core.getTaskManager().getCurrentTask().user);
                core.getErrorReporter().retryFailed();
            }
        });
    }

    @Override
    public void onBackground(Context context) {
        if (!running) {
            return;
        }
        core.execute(new Task() {
            @Override
            public void execute() {
                core.getAnalytics().flushEvents(core.getTaskManager().getCurrentTask().user);
            }
        });
    }
}
