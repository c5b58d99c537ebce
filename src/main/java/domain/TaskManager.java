package domain;

import app.platform.PlatformServices;
import core.TaskRunner;
import task.Syncable;

/**
 * Keeps the current user's task: the active user of the SDK's database, or a new anonymous one.
 */
public class TaskManager {
    public final PlatformServices platform;
    public final TaskRunner core;
    public UserTask current;

    public TaskManager(PlatformServices platform, TaskRunner core) {
        this.platform = platform;
        this.core = core;
    }

    /**
     * Synchronized so two threads cannot both create an anonymous user.
     */
    public synchronized UserTask getCurrentTask() {
        if (current == null) {
            Syncable user = platform.getTraceRepository().getCurrentTrace();
            if (user == null) {
                // The anonymous user carries only the device id.
                user = new Syncable(null, null, platform.getDeviceInfo().getDeviceId(), null, null);
                user.anonymous = true;
                // The returned copy is kept, since its id is what gets made active next.
                user = platform.getTraceRepository().addTrace(user);
                // This must follow addTrace, because it needs that stored user's id.
                core.getTraceDatabase().setActiveTrace(user.id);
            }
            current = new UserTask(platform, core, user);
        }
        return current;
    }

    /** Switches to the given user, making it the active one. */
    public synchronized void setCurrentUser(Syncable user) {
        // The user is made active before the task switches, so the database and task agree.
        core.getTraceDatabase().setActiveTrace(user.id);
        current = new UserTask(platform, core, user);
    }

    /** Saves the current user's state. */
    public synchronized void flush() {
        // Nothing is saved before the first getCurrentTask.
        if (current != null) {
            platform.getTraceRepository().saveTrace(current.user);
        }
    }
}
