/*
 * Defines the SDK component contract: lifecycle calls, task and conversation operations,
 * credential payload processing, config and observer registration, plus getters for shared
 * collaborators. DefaultSdkComponent implements it by delegating to a TaskRunner and to the
 * current task.
 */
package app.res;

import actions.AppTask;
import analytics.AnalyticsTracker;
import app.feed.ConversationViewContract;
import app.feed.FeedAction;
import app.messaging.Conversation;
import chat.ChatViewCallbacks;
import chat.DelayedTaskRunner;
import chat.Subscription;
import chat.TaskAction;
import chat.TaskBuilder;
import core.Configuration;
import core.TaskRunner;
import storage.DataStore;
import domain.UserTask;
import events.EventHandler;
import inbox.InboxStore;
import listeners.SdkListener;
import model.EventObserver;
import store.RemoteConfig;
import reporting.ErrorReporter;
import session.SessionManager;
import settings.Settings;
import state.StateMachine;
import storage.Preferences;
import storage.Storage;
import task.TaskNotifier;

public interface SdkComponent {

    void start();

    void resetState();

    void stop();

    void startLogging();

    void updateLogging();

    void flushTasks();

    void completeTask();

    TaskAction createTaskAction(FeedAction action);

    /**
     * Returns the processor's result; in DefaultSdkComponent this holds the instance lock, as
     * isReady does.
     */
    boolean processPayload(Credentials payload);

    void release();

    void updateUserProfile(String name, String email, String empty);

    /**
     * In DefaultSdkComponent the first boolean and the Long select the presenter taken from the
     * current task, and both booleans are forwarded to the Subscription.
     */
    Subscription createSubscription(boolean isUniqueChecked, Long uniqueViewId, ConversationViewContract attachedView, boolean processPendingNotifications);

    void clearIdempotentCache();

    TaskBuilder createTaskBuilder(ChatViewCallbacks viewComponent);

    DelayedTaskRunner createTaskRunner(AppTask action);

    void disableFeature();

    void applyConfig(RemoteConfig settings);

    void registerObserver(EventObserver eventObserver);

    /**
     * Various getters below
     */
    TaskNotifier getNotifier();

    Configuration getConfiguration();

    EventHandler getEventHandler();

    DataStore getDataStore();

    InboxStore getInboxStore();

    ErrorReporter getErrorReporter();

    Settings getSettings();

    Preferences getPreferences();

    Storage getStorage();

    SessionManager getSession();

    AnalyticsTracker getAnalytics();

    SdkListener getListener();

    Conversation getNewestConversation();

    Conversation getOldestConversation();

    UserTask getCurrentTask();

    StateMachine getStateMachine();

    TaskRunner getTaskRunner();

    int getConversationCount();

    /**
     * True between start and stop in DefaultSdkComponent, which raises the flag before the state
     * machine starts.
     */
    boolean isStarted();

    boolean isReady();
}
