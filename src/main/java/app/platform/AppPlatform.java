/*
 * Builds the Android implementations of the services the SDK core reaches through
 * PlatformServices. The constructor first creates the settings store, then eagerly builds the
 * services that read it (device info, stats, content cache, job scheduler) and the adapters over
 * the shared TraceDatabase instance. Every other service is created lazily by a synchronized
 * getter on first request and then reused, so all callers share one instance per service. Many of
 * these services share the same KeyValueStore. A context passed to setContext takes precedence
 * over the application context for resource lookup and notification building.
 */
package app.platform;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import notification.NotificationStyler;
import keyvalue.ContentCacheImpl;
import app.keyvalue.SettingsStore;
import app.res.PendingIntentHelper;
import com.lorvelio.android.monitor1.R;
import device.DeviceInfoFactory;
import device.DeviceInfoProvider;
import app.sync.PendingDao;
import cache.UserCache;
import cache.EventCache;
import cache.EventCacheWritable;
import pending.PendingStore;
import support.NotificationLookup;
import support.ReportStore;
import screenshot.ScreenshotInfo;
import storage.DataStore;
import app.share.Sharer;
import identity.IdentityStore;
import util.ContextResolver;
import util.Encoder;
import util.NetworkUtils;
import util.Logger;
import util.UiHelper;
import java.io.IOException;
import core.TaskDispatcher;
import core.Task;
import sync.SyncStore;
import form.FormStore;
import local.LocalStorage;
import session.ProfileAdapter;
import session.SessionDataAdapter;
import session.SessionStore;
import session.SessionStoreAdapter;
import session.TraceDatabase;
import session.PendingTaskAdapter;
import session.TraceRepository;
import session.MigrationRecordAdapter;
import network.StatsCollector;
import network.StatsCollectorImpl;
import errors.ApiException;
import content.ContentCache;
import repository.QuaraToRepository;
import request.Interceptor;
import request.ResponseParser;
import request.SessionConfigStore;
import links.UrlHelper;
import jobs.JobScheduler;
import migration.MigrationStore;
import migration.ProfileSource;

/**
 * This class is the Android SDK implementation of the PlatformServices
 * interface.
 */
public class AppPlatform implements PlatformServices {
    /**
     * Context passed to the constructor; stores and adapters built here receive it, so it should
     * outlive them.
     */
    public final Context appContext;
   
    public IdentityStore identityStore;

    public KeyValueStore preferences;
    // When set, used in place of the application context.
    public Context overrideContext;

    /**
     * All four arguments are stored as given, with no null or format checks; the getters return
     * them unchanged.
     */
    public AppPlatform(Context context, String appId, String clientVersion, String appKey) {
        this.appContext = context;
        this.appId = appId;
        this.clientVersion = clientVersion;
        this.appKey = appKey;

        // Created first because PlatformInfoImpl, StatsCollectorImpl, ContentCacheImpl and
        // JobSchedulerImpl below all take it as a constructor argument.
        this.preferences = new SettingsStore(context);
        this.identityStore = new IdentityStoreImpl();
        // The cast cannot fail because identityStore was assigned an IdentityStoreImpl on the line
        // above; initialize() runs before the object is published through deviceInfo.
        PlatformInfoImpl info = new PlatformInfoImpl(context, preferences, (IdentityStoreImpl) identityStore);
        info.initialize();
        this.deviceInfo = info;
        // sessionStore, traceRepository and the lazily built profile, migration and pending
        // adapters all wrap the same TraceDatabase.getInstance handle.
        this.sessionStore = new SessionStoreAdapter(TraceDatabase.getInstance(context));
        this.statsCollector = new StatsCollectorImpl(preferences);
        this.traceRepository = new SessionDataAdapter(TraceDatabase.getInstance(context));
        this.payloadBuilder = new PayloadBuilderImpl();
        this.contentCache = new ContentCacheImpl(preferences);
        this.jobScheduler = new JobSchedulerImpl(preferences);
    }

    @Override
    public StatsCollector getStatsCollector() {
        return statsCollector;
    }

    @Override
    public IdentityStore getIdentityStore() {
        return identityStore;
    }

    public EventCache eventCache;

    /**
     * Synchronized so two threads calling at once cannot each build an EventCacheImpl; the field
     * is shared with getEventCacheWritable, so whichever getter runs first creates the single
     * instance both return.
     */
    @Override
    public synchronized EventCache getEventCache() {
        if (eventCache == null) {
            eventCache = new EventCacheImpl(appContext);
        }
        return eventCache;
    }

    public UserCache userCache;

    @Override
    public synchronized UserCache getUserCache() {
        if (userCache == null) {
            userCache = new UserCacheImpl(appContext, getPreferences());
        }
        return userCache;
    }

    // The event cache instance also implements the writable interface.
    @Override
    public synchronized EventCacheWritable getEventCacheWritable() {
        if (eventCache == null) {
            eventCache = new EventCacheImpl(appContext);
        }
        return (EventCacheWritable) eventCache;
    }

    public ProfileSource profileSource;

    @Override
    public synchronized ProfileSource getProfileSource() {
        if (profileSource == null) {
            profileSource = new ProfileAdapter(TraceDatabase.getInstance(appContext));
        }
        return profileSource;
    }

    /**
     * Any exception from ReportStore.submit, checked or runtime, reaches the caller only as the
     * ApiException built by ApiException.wrap.
     */
    @Override
    public void submitRequest(ScreenshotInfo req) throws ApiException {
        try {
            ReportStore.submit(req);
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
    }

    @Override
    public DeviceInfoProvider getDeviceInfoProvider() {
        // No caching here: each call delegates to DeviceInfoFactory.create.
        return DeviceInfoFactory.create();
    }

    @Override
    public int getMinIssueDescriptionLength() {
        // A context set through setContext wins, so the integer resource is read from the
        // override's resources when one is present.
        Context context = overrideContext != null ? overrideContext : appContext;
        return context.getResources().getInteger(R.integer.hs__issue_description_min_chars);
    }

    public QuaraToRepository eventStore;

    @Override
    public synchronized QuaraToRepository getEventStore() {
        if (eventStore == null) {
            eventStore = new EventStoreAdapter(appContext);
        }
        return eventStore;
    }

    public String appKey;

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public ResponseParser createResponseParser() {
        return new ResponseParserImpl();
    }

    public TaskDispatcher mainThreadRunner;

    /**
     * The returned dispatcher is built once; wrap only adapts a task and never runs it itself.
     */
    @Override
    public synchronized TaskDispatcher getMainThreadRunner() {
        if (mainThreadRunner == null) {
            mainThreadRunner = new TaskDispatcher() {
                @Override
                public Task wrap(final Task task) {
                    return new Task() {
                        @Override
                        public void execute() {

                            // execute posts and returns at once, even when called on the main
                            // thread, so the wrapped task always runs later on a main-looper pass,
                            // never inline. A new Handler is made for every execute call.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    task.execute();
                                }
                            });
                        }
                    };
                }
            };
        }
        return mainThreadRunner;
    }

    public DataStore dataStore;

    /**
     * Not part of PlatformServices; getFormStore calls it while already holding this monitor,
     * which works because Java monitors are reentrant.
     */
    public final synchronized DataStore getDataStore() {
        if (dataStore == null) {
            dataStore = new DataStore(appContext);
        }
        return dataStore;
    }

    public MigrationStore migrationStore;

    @Override
    public synchronized MigrationStore getMigrationStore() {
        if (migrationStore == null) {
            migrationStore = new MigrationRecordAdapter(TraceDatabase.getInstance(appContext));
        }
        return migrationStore;
    }

    public String clientVersion;

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    public PayloadBuilder payloadBuilder;


    @Override
    public PayloadBuilder getPayloadBuilder() {
        return payloadBuilder;
    }

    public TraceRepository traceRepository;

    @Override
    public TraceRepository getTraceRepository() {
        return traceRepository;
    }

    @Override
    public boolean isConnected() {
        // Delegates the connectivity check to NetworkUtils with the application context, ignoring
        // any override context.
        return NetworkUtils.isConnected(appContext);
    }

    public LocalStorage localStorage;


    @Override
    public synchronized LocalStorage getLocalStorage() {
        if (localStorage == null) {
            localStorage = new LocalStorageImpl(appContext);
        }
        return localStorage;
    }

    @Override
    public KeyValueStore getPreferences() {
        return preferences;
    }

    public SessionConfigStore sessionConfig;

    @Override
    public synchronized SessionConfigStore getSessionConfig() {
        if (sessionConfig == null) {
            sessionConfig = new SessionConfigStoreImpl(getPreferences());
        }
        return sessionConfig;
    }

    public PendingDao pendingDao;

    @Override
    public synchronized PendingDao getPendingDao() {
        if (pendingDao == null) {
            pendingDao = new PendingTaskAdapter(TraceDatabase.getInstance(appContext));
        }
        return pendingDao;
    }

    @Override
    public String encodeString(String data) {
        return Encoder.encode(data);
    }

    @Override
    public Interceptor createHttpClient() {
        return new HttpClient();
    }

    @Override
    public void showToast(String message) {
        // Uses the application context and the long toast duration for every message.
        UiHelper.showToast(appContext, message, Toast.LENGTH_LONG);
    }

    @Override
    public boolean isMainThread() {
        // On a thread without a looper, myLooper returns null, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public PendingStore pendingStore;

    @Override
    public synchronized PendingStore getPendingStore() {
        if (pendingStore == null) {
            pendingStore = new PendingStoreImpl(getPreferences());
        }
        return pendingStore;
    }

    public ContentCache contentCache;

    @Override
    public ContentCache getContentCache() {
        return contentCache;
    }

    public SessionStore sessionStore;


    @Override
    public SessionStore getSessionStore() {
        return sessionStore;
    }

    public StatsCollectorImpl statsCollector;

    public PlatformInfo deviceInfo;

    @Override
    public PlatformInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Delegates to UrlHelper.canHandle, passing the argument unchanged with the application
        // context.
        return UrlHelper.canHandle(appContext, permission);
    }

    public String appId;

    @Override
    public String getAppId() {
        return appId;
    }

    public JobScheduler jobScheduler;

    @Override
    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    @Override
    public void showNotification(Long id, String domain, int notificationCount, String campaignId, boolean isAmend) {
        // Without an override, the context comes from ContextResolver.resolve applied to the
        // application context.
        Context context = overrideContext != null ? overrideContext : ContextResolver.resolve(appContext);

        NotificationCompat.Builder result = NotificationLookup.find(context, id, domain, notificationCount, campaignId);
        // When no builder is found, nothing is styled, posted or recorded.
        if (result == null) {
            return;
        }

        Notification notification = result.build();
        // Styling and posting use the application context even when an override context was used
        // to build the notification.
        NotificationStyler styler = new NotificationStyler(appContext);
        notification = styler.apply(notification, NotificationStyler.Channel.SUPPORT);
        UiHelper.postNotification(appContext, domain, notification);
        // The count is sent as its decimal string, so a count of 3 is recorded as "3".
        if (isAmend) {
            PendingIntentHelper.recordEvent("didReceiveInAppNotificationCount", notificationCount + "");
        }
    }


    public Sharer sharer;

    @Override
    public synchronized Sharer getSharer() {
        if (sharer == null) {
            sharer = new SharerImpl(appContext, getPreferences());
        }
        return sharer;
    }

    @Override
    public String saveAttachment(String path) {
        // Starts as the input path so it is returned unchanged if saving fails or ReportStore.save
        // gives null.
        String data = path;
        try {
            String temp = ReportStore.save(path);
            if (temp != null) {
                data = temp;
            }
        } catch (IOException e) {
            // An IOException is logged and swallowed, so callers get the original path, not an
            // error.
            Logger.warn("AndroidPlatform", "Saving attachment", e);
        }
        return data;
    }

    public FormStore formStore;

    @Override
    public synchronized FormStore getFormStore() {
        if (formStore == null) {
            // Nested call to getDataStore so the form store and any other caller share one
            // DataStore.
            formStore = new FormStoreImpl(getDataStore());
        }
        return formStore;
    }

    public SyncStore syncStore;

    @Override
    public synchronized SyncStore getSyncStore() {
        if (syncStore == null) {
            syncStore = new SyncStoreImpl(getPreferences());
        }
        return syncStore;
    }

    @Override
    public void setContext(Object context) {
        // Passing null clears the override, returning resource and notification lookups to the
        // application context.
        if (context == null) {
            overrideContext = null;
            return;
        }

        // Objects that are not a Context are ignored and leave any earlier override in place;
        // passing a String, for example, changes nothing.
        if (context instanceof Context) {
            overrideContext = (Context) context;
        }
    }
}
