package chat;

import app.platform.PlatformServices;
import core.TaskRunner;
import domain.UserTask;

/**
 * Ties the new-conversation form (callbacks) to the user's conversations (task).
 */
public class TaskBuilder {
    public final PlatformServices platform;
    public final TaskRunner core;
    public final UserTask task;
    /**
     * All four references are final, so a builder stays tied to one form and one task.
     */
    public final ChatViewCallbacks callbacks;

    public TaskBuilder(PlatformServices platform, TaskRunner core, UserTask task, ChatViewCallbacks callbacks) {
        this.platform = platform;
        this.core = core;
        this.task = task;
        this.callbacks = callbacks;
    }
}
