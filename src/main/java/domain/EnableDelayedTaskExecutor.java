package domain;

import app.platform.PlatformServices;
import storage.Preferences;
import task.TaskNotifier;

/**
 * Runs the host app's tasks once the SDK allows them; waiting ones sit in the tracker.
 */
public class EnableDelayedTaskExecutor {
    public final PlatformServices platform;
    public final Preferences preferences;
    /**
     * The class only holds these three collaborators, all set once here.
     */
    public final TaskNotifier.Tracker tracker;

    public EnableDelayedTaskExecutor(PlatformServices platform, Preferences preferences, TaskNotifier.Tracker tracker) {
        this.platform = platform;
        this.preferences = preferences;
        this.tracker = tracker;
    }
}
