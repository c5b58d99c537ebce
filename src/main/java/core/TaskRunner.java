package core;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.AnalyticsTracker;
import app.platform.PlatformServices;
import app.res.SdkCore;
import config.ChatConfig;
import conversation.ReplyDrafts;
import conversation.UserConversations;
import domain.TaskManager;
import inbox.InboxStore;
import listeners.SdkListener;
import reporting.ErrorReporter;
import session.SessionManager;
import session.TraceDatabase;
import settings.Settings;
import state.StateMachine;
import storage.DataStore;
import storage.Preferences;
import storage.Storage;
import task.TaskNotifier;
import util.Logger;

/**
 * The SDK core: runs its tasks (in order on a worker thread, in parallel, or on the main thread)
 * and holds its parts.
 */
public class TaskRunner {
    /**
     * Set by each constructor, so the most recent core replaces any earlier one.
     */
    private static TaskRunner instance;

    public final PlatformServices platform;
    /**
     * A single thread, so tasks passed to execute run one at a time in submission order.
     */
    private final ExecutorService serial = Executors.newSingleThreadExecutor();
    /**
     * Grows threads on demand; tasks given to runInParallel have no order among themselves.
     */
    private final ExecutorService parallel = Executors.newCachedThreadPool();
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final TaskNotifier notifier = new TaskNotifier();
    private final SessionManager session = new SessionManager();
    private final InboxStore inboxStore = new InboxStore();
    private final Configuration configuration = new Configuration();
    private final Preferences preferences = new Preferences();
    private final Settings settings = new Settings();
    private final ChatConfig config;
    private final AuthHandler authHandler;
    private final CsatTracker csatTracker = new CsatTracker();
    private final Storage storage;
    private final TaskManager taskManager;
    private final StateMachine stateMachine;
    private AnalyticsTracker analytics;
    private DataStore dataStore;
    /**
     * Public and replaceable; the default only writes debug log lines.
     */
    public SdkListener listener = new SdkListener() {
        @Override
        public void onStarted(String state) {
            Logger.debug("Helpshift_Core", "Logging started, state " + state);
        }

        @Override
        public void onStopped(String state) {
            Logger.debug("Helpshift_Core", "Logging stopped, state " + state);
        }
    };

    public TaskRunner(PlatformServices platform) {
        this.platform = platform;
        this.config = new ChatConfig(platform.getPreferences());
        this.authHandler = new AuthHandler(platform);
        this.storage = new Storage(platform.getPreferences());
        // TaskManager and StateMachine receive this before construction finishes, and before
        // getInstance returns it.
        this.taskManager = new TaskManager(platform, this);
        this.stateMachine = new StateMachine(this);
        instance = this;
    }

    /** The core made last. */
    public static TaskRunner getInstance() {
        return instance;
    }

    /**
     * A RuntimeException is logged and dropped, so a failing task does not stop the ones queued
     * after it; Errors still propagate.
     */
    private Runnable guarded(final Task task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (RuntimeException e) {
                    Logger.error("Helpshift_Core", "Task failed", e);
                }
            }
        };
    }

    /** Runs the task on the core's worker thread, after the tasks given before it. */
    public void execute(Task task) {
        serial.execute(guarded(task));
    }

    public void runInParallel(Task task) {
        parallel.execute(guarded(task));
    }

    /** Runs the task on the main thread. */
    public void post(Task task) {
        // Unlike execute and runInParallel, exceptions are not caught here.
        getDispatcher().wrap(task).run();
    }

    public void post(final Runnable runnable) {
        post(new Task() {
            @Override
            public void execute() {
                runnable.run();
            }
        });
    }

    public TaskDispatcher getDispatcher() {
        return platform.getMainThreadRunner();
    }

    /**
     * Created on first use and synchronized so concurrent callers share one instance; getDataStore
     * and getUserConversations work the same way.
     */
    public synchronized AnalyticsTracker getAnalytics() {
        if (analytics == null) {
            analytics = new AnalyticsTracker(this, platform);
        }
        return analytics;
    }

    public synchronized DataStore getDataStore() {
        if (dataStore == null) {
            dataStore = new DataStore(SdkCore.getApplicationContext());
        }
        return dataStore;
    }

    private UserConversations conversations;

    /** The read state of the users' conversations. */
    public synchronized UserConversations getUserConversations() {
        if (conversations == null) {
            conversations = new UserConversations(platform, this);
        }
        return conversations;
    }

    /** The current user's unsent replies. */
    public ReplyDrafts getReplyDrafts() {
        // A new object each call; the drafts live in preferences, so nothing is lost between
        // instances.
        return new ReplyDrafts(this);
    }

    public AuthHandler getAuthHandler() {
        return authHandler;
    }

    public CsatTracker getCsatTracker() {
        return csatTracker;
    }

    public TraceDatabase getTraceDatabase() {
        return TraceDatabase.getInstance(SdkCore.getApplicationContext());
    }

    public Locale getLocale() {
        return platform.getDeviceInfo().getLocale();
    }

    public ChatConfig getConfig() {
        return config;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public TaskNotifier getNotifier() {
        return notifier;
    }

    public Storage getStorage() {
        return storage;
    }

    public SdkListener getListener() {
        return listener;
    }

    public SessionManager getSession() {
        return session;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public InboxStore getInboxStore() {
        return inboxStore;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Settings getSettings() {
        return settings;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }
}
