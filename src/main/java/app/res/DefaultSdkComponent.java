/*
 * Implements SdkComponent by delegating to a TaskRunner built from the platform services; the
 * constructor caches the runner's notifier, dispatcher, storage, listener and session so those
 * getters return them directly. Conversation, profile and presenter calls go to the task manager's
 * current task, while credential payloads, refreshes and readiness checks each go through a newly
 * built CredentialsProcessor. Listener callbacks run as Tasks through the dispatcher. start and
 * stop flip the started flag and forward to the state machine, and clearIdempotentCache posts the
 * stored request ids from a background task and removes them afterwards.
 */
package app.res;

import actions.AppTask;
import analytics.AnalyticsTracker;
import app.feed.ConversationViewContract;
import app.feed.EntryListPresenter;
import app.feed.FeedAction;
import app.messaging.Conversation;
import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.TimestampRetryInterceptor;
import app.platform.PlatformServices;
import chat.ChatViewCallbacks;
import chat.DelayedTaskRunner;
import chat.Subscription;
import chat.TaskAction;
import chat.TaskBuilder;
import core.Configuration;
import core.Task;
import core.TaskDispatcher;
import core.TaskRunner;
import storage.DataStore;
import domain.EnableDelayedTaskExecutor;
import domain.TaskManager;
import domain.UserTask;
import events.EventHandler;
import inbox.InboxStore;
import listeners.SdkListener;
import model.EventObserver;
import store.RemoteConfig;
import reporting.ErrorReporter;
import request.Session;
import session.SessionManager;
import settings.Settings;
import state.StateMachine;
import storage.Preferences;
import storage.Storage;
import task.CredentialsProcessor;
import task.TaskNotifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultSdkComponent implements SdkComponent {

    /**
     * The runner built by the constructor from the platform services; the getters either call into
     * it or return fields taken from it, and getTaskRunner hands it out directly.
     */
    public TaskRunner component;
    public final SdkListener listener;
    public TaskNotifier notifier;

    public final PlatformServices platform;
    public final TaskDispatcher dispatcher;
    public final Storage storage;
    public final SessionManager session;
    public boolean started = false;

    /**
     * The runner must be created first, because the notifier, dispatcher, storage, listener and
     * session fields are all read from it and kept for the life of the component.
     */
    public DefaultSdkComponent(PlatformServices platform) {
        this.platform = platform;
        component =  new TaskRunner(this.platform);
        notifier = component.getNotifier();
        dispatcher = component.getDispatcher();
        storage = component.getStorage();
        listener = component.getListener();
        session = component.getSession();
    }

    @Override
    public void start() {
        // The flag is raised before the state machine starts, and stop lowers it before stopping,
        // so isStarted changes first in both directions.
        started = true;
        getStateMachine().start();
    }

    @Override
    public void resetState() {
        // Only the tracker lookup and the error reporter clear have an effect here
        getAnalytics();
        TaskNotifier taskNotifier = getNotifier();
        getCurrentTask();
        taskNotifier.getTracker();
        getListener();
        component.getErrorReporter().clear();
    }

    @Override
    public void stop() {
        started = false;
        getStateMachine().stop();
    }

    @Override
    public void startLogging() {
        // The listener call is wrapped in a Task and sent through dispatch, so the notifier state
        // is read only when that task executes.
        dispatch(new Task() {
            @Override
            public void execute() {
                DefaultSdkComponent.this.listener.onStarted(getNotifier().getState());
            }
        });
    }

    @Override
    public void updateLogging() {
        dispatch(new Task() {
            @Override
            public void execute() {
                // The callback is skipped when the runner supplied no listener.
                if (listener != null) {
                    listener.onStopped(getNotifier().getState());
                }
            }
        });
    }

    @Override
    public void flushTasks() {
        component.getTaskManager().flush();
    }

    @Override
    public void completeTask() {
        UserTask appTask = getCurrentTask();
        // With no current task this is a no-op.
        if (appTask != null) {
            appTask.complete();
        }
    }

    /**
     * Adds the observer to the storage.
     */
    @Override
    public void registerObserver(EventObserver eventObserver) {
        storage.addObserver(eventObserver);
    }

    /**
     * Applies the settings to the storage and refreshes when idempotent storage is enabled.
     */
    @Override
    public void applyConfig(RemoteConfig settings) {
        storage.applySettings(settings);
        // The flag is a nullable Boolean: null and false both skip the refresh, and the null check
        // keeps the unboxing from throwing.
        Boolean isIdempotentStorageEnabled = settings.idempotentStorageEnabled;
        if (isIdempotentStorageEnabled != null && isIdempotentStorageEnabled) {
            applyRequest();
        }
    }

    private void applyRequest() {
        // A new processor is built on every call, here and in processPayload and isReady, so
        // nothing a processor holds carries over between calls.
        new CredentialsProcessor(this, component, platform).refresh();
    }


    @Override
    public ErrorReporter getErrorReporter() {
        return component.getErrorReporter();
    }

    @Override
    public InboxStore getInboxStore() {
        return component.getInboxStore();
    }

    @Override
    public Conversation getNewestConversation() {
        return getCurrentTask().getNewestConversation();
    }

    @Override
    public Conversation getOldestConversation() {
        return this.getCurrentTask().getOldestConversation();
    }

    @Override
    public synchronized boolean processPayload(Credentials payload) {
        return new CredentialsProcessor(this, component, platform).process(payload);
    }

    @Override
    public void release() {
        getNotifier().reset();
        getNotifier().getTracker().clear();
    }

    @Override
    public void updateUserProfile(String name, String email, String uniqueId) {
        getCurrentTask().updateUserProfile(name, email, uniqueId);
    }

    @Override
    public TaskNotifier getNotifier() {
        return notifier;
    }

    @Override
    public Subscription createSubscription(boolean readOnly, Long deferrednessKey, ConversationViewContract viewComponent, boolean enabledDefer) {
        // The presenter comes from the current task using readOnly and deferrednessKey; the
        // Subscription then receives the current task, that presenter, the view and both flags.
        EntryListPresenter customerCommunication = getCurrentTask().createPresenter(readOnly, deferrednessKey);
        return new Subscription(platform, component, getCurrentTask(), customerCommunication, viewComponent, readOnly, enabledDefer);
    }

    @Override
    public void clearIdempotentCache() {
        // The request and the removal of ids both run inside a Task handed to runInParallel, not
        // in the calling method.
        component.runInParallel(new Task() {
            @Override
            public void execute() {
                FormPostRequest postRequest = new FormPostRequest("/clear-idempotent-cache/", component,
                                                                  platform);
                // The POST to the clear-idempotent-cache path is wrapped in a
                // TimestampRetryInterceptor, and intercept is called on that wrapper with the ids
                // in a Session.
                Interceptor timestampRetry =
                        new TimestampRetryInterceptor(postRequest, platform);
                Set<String> uuids = platform.getSessionConfig().getRequestIds();
                // With no stored request ids nothing is sent. Otherwise the whole set goes as one
                // JSON array string under request_ids; for ids a and b, a single map entry holds
                // both.
                if (!uuids.isEmpty()) {
                    String string = platform.getPayloadBuilder().toJsonArray(uuids);
                    Map<String, String> requestData = new HashMap<>();
                    requestData.put("request_ids", string); // NOSONAR
                    timestampRetry.intercept(new Session(requestData));
                    // The ids sent are cleared only after intercept returns; if it throws, they stay
                    // stored for the next call. Ids stored meanwhile stay for the next call too.
                    for (String uuid : uuids) {
                        platform.getSessionConfig().removeRequestId(uuid);
                    }
                }
            }
        });
    }

    @Override
    public Configuration getConfiguration() {
        return component.getConfiguration();
    }

    //====== Handle feed events and tasks
    @Override
    public TaskBuilder createTaskBuilder(ChatViewCallbacks callback) {
        return new TaskBuilder(this.platform, this.component, this.getCurrentTask(), callback);
    }

    @Override
    public DelayedTaskRunner createTaskRunner(AppTask task) {
        // Each call builds a fresh executor from the platform, the runner's preferences and the
        // notifier's tracker, and gives it to a new DelayedTaskRunner for the given task.
        EnableDelayedTaskExecutor executor = new EnableDelayedTaskExecutor(this.platform, component.getPreferences(), this.notifier.getTracker());
        return new DelayedTaskRunner(this.platform, this.component, executor, task);
    }

    public TaskManager getTaskManager() {
        return component.getTaskManager();
    }

    @Override
    public UserTask getCurrentTask() {
        return this.getTaskManager().getCurrentTask();
    }

    @Override
    public TaskAction createTaskAction(FeedAction task) {
        return new TaskAction(this.component, task);
    }

    public final void dispatch(Task task) {
        // Final, so subclasses can't change how tasks reach the dispatcher: the task is wrapped
        // first, then the wrapper's run is invoked directly.
        this.dispatcher.wrap(task).run();
    }

    @Override
    public EventHandler getEventHandler() {
        return this.getCurrentTask().getEventHandler();
    }

    @Override
    public DataStore getDataStore() {
        return component.getDataStore();
    }

    @Override
    public Settings getSettings() {
        return component.getSettings();
    }

    @Override
    public Preferences getPreferences() { return component.getPreferences(); }

    @Override
    public Storage getStorage() {
        return storage;
    }

    @Override
    public SessionManager getSession() {
        return session;
    }

    @Override
    public AnalyticsTracker getAnalytics() {
        return component.getAnalytics();
    }

    @Override
    public SdkListener getListener() {
        return listener;
    }

    @Override
    public StateMachine getStateMachine() {
        return component.getStateMachine();
    }

    @Override
    public TaskRunner getTaskRunner() {
        return component;
    }

    @Override
    public int getConversationCount() {
        return getCurrentTask().getConversationCount();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void disableFeature() {
        // Acts on the event handler of whichever task is current at the time of the call.
        getEventHandler().setEnabled(false);
    }

    /** The presenter of the user set-up screen. */
    public chat.UserSetupPresenter createPresenter(setup.SetupCallback callback) {
        return new chat.UserSetupPresenter(callback, this);
    }

    @Override
    public synchronized boolean isReady() {
        return new CredentialsProcessor(this, component, platform).isReady();
    }
}
