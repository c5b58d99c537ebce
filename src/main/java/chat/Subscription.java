package chat;

import app.feed.ConversationViewContract;
import app.feed.EntryListPresenter;
import app.platform.PlatformServices;
import core.TaskRunner;
import domain.UserTask;

/**
 * Ties a conversation screen (view) to the user's conversations (task) and to the history
 * presenter that pages them. readOnly: the screen only shows the history.
 */
public class Subscription {
    public final PlatformServices platform;
    public final TaskRunner core;
    public final UserTask task;
    public final EntryListPresenter presenter;
    public final ConversationViewContract view;
    /**
     * When true the screen only shows the history; all fields are fixed at construction.
     */
    public final boolean readOnly;
    /**
     * Passed through as given; this class does not act on pending notifications itself.
     */
    public final boolean processPendingNotifications;

    public Subscription(PlatformServices platform, TaskRunner core, UserTask task, EntryListPresenter presenter,
                        ConversationViewContract view, boolean readOnly, boolean processPendingNotifications) {
        this.platform = platform;
        this.core = core;
        this.task = task;
        this.presenter = presenter;
        this.view = view;
        this.readOnly = readOnly;
        this.processPendingNotifications = processPendingNotifications;
    }
}
