package chat;

import app.feed.FeedAction;
import core.TaskRunner;

/**
 * A feed action bound to the SDK core that carries it out.
 */
public class TaskAction {
    public final TaskRunner core;
    /**
     * Immutable pairing; both references are fixed once constructed.
     */
    public final FeedAction action;

    public TaskAction(TaskRunner core, FeedAction action) {
        this.core = core;
        this.action = action;
    }
}
