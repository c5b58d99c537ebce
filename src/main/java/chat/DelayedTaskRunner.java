package chat;

import actions.AppTask;
import app.platform.PlatformServices;
import core.TaskRunner;
import domain.EnableDelayedTaskExecutor;

/**
 * Holds an app task until the SDK lets it run (executor).
 */
public class DelayedTaskRunner {
    public final PlatformServices platform;
    public final TaskRunner core;
    /**
     * The executor decides when the held task may run; this class only keeps the four references.
     */
    public final EnableDelayedTaskExecutor executor;
    public final AppTask task;

    public DelayedTaskRunner(PlatformServices platform, TaskRunner core, EnableDelayedTaskExecutor executor, AppTask task) {
        this.platform = platform;
        this.core = core;
        this.executor = executor;
        this.task = task;
    }
}
