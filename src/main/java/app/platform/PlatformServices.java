/*
 * Declares the platform services the SDK core relies on: stores and caches, device details,
 * threading helpers, UI actions such as toasts and notifications, and app identifiers. AppPlatform
 * implements it for Android; in that implementation each get method returns the same instance on
 * every call, while the two create methods return a new object per call. setContext takes a plain
 * Object, so callers need no Android types; AppPlatform ignores any value that is not a Context.
 */
package app.platform;

import device.DeviceInfoProvider;
import cache.UserCache;
import cache.EventCache;
import cache.EventCacheWritable;
import app.sync.PendingDao;
import pending.PendingStore;
import screenshot.ScreenshotInfo;
import app.share.Sharer;
import identity.IdentityStore;
import core.TaskDispatcher;
import sync.SyncStore;
import form.FormStore;
import local.LocalStorage;
import session.SessionStore;
import network.StatsCollector;
import session.TraceRepository;
import content.ContentCache;
import repository.QuaraToRepository;
import request.Interceptor;
import request.ResponseParser;
import request.SessionConfigStore;
import jobs.JobScheduler;
import migration.MigrationStore;
import migration.ProfileSource;

/**
 * Platform specific services and information used by the SDK.
 */
public interface PlatformServices {
    PayloadBuilder getPayloadBuilder();
    Interceptor createHttpClient();
    PlatformInfo getDeviceInfo();

    FormStore getFormStore();
    SyncStore getSyncStore();

    ProfileSource getProfileSource();
    MigrationStore getMigrationStore();

    TraceRepository getTraceRepository();
    SessionStore getSessionStore();

    ResponseParser createResponseParser();

    boolean isMainThread();
    /**
     * isMainThread reports where the caller runs, and the dispatcher's wrap turns a task into one
     * that runs on the main thread when executed.
     */
    TaskDispatcher getMainThreadRunner();

    LocalStorage getLocalStorage();

    void showNotification(Long notificationId, String domain, int notificationCount, String campaignId, boolean isAmend);

    Sharer getSharer();

    EventCacheWritable getEventCacheWritable();
    UserCache getUserCache();
    EventCache getEventCache();

    QuaraToRepository getEventStore();

    DeviceInfoProvider getDeviceInfoProvider();

    PendingStore getPendingStore();

    ContentCache getContentCache();
    JobScheduler getJobScheduler();
    StatsCollector getStatsCollector();
    PendingDao getPendingDao();

    String getAppKey();
    String getAppId();
    String getClientVersion();
    boolean isConnected();
    void showToast(String text);

    boolean hasPermission(String uri);

    KeyValueStore getPreferences();
    SessionConfigStore getSessionConfig();
    int getMinIssueDescriptionLength();

    void setContext(Object context);

    IdentityStore getIdentityStore();

    String encodeString(String text);
    /**
     * In AppPlatform, the returned path falls back to the input path when saving fails.
     */
    String saveAttachment(String path);

    /**
     * AppPlatform overrides this with throws ApiException; since an override cannot add checked
     * exceptions, ApiException must be unchecked.
     */
    void submitRequest(ScreenshotInfo request);
}
