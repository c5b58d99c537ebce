/*
 * Collects analytics events in an in-memory list and sends them together as one form POST to
 * "/events/". When a send fails with a retriable error, it keeps the request parameters in the
 * content cache. trackEvent, trackEventWithId and addEventWithParams append events with a
 * timestamp and a random id. trackAppLaunch reloads stored events when nothing is pending, then
 * either flushes everything or saves only the launch event. The tracker subscribes to the error
 * reporter, so an ANALYTICS notification resends each parameter set held in the cache.
 */
package analytics;

import util.CollectionUtils;
import util.ObjectUtils;
import util.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;

import app.platform.PayloadBuilder;
import app.platform.PlatformInfo;
import app.platform.PlatformServices;

import reporting.ErrorReporter;
import reporting.Listener;

import core.TaskRunner;

import errors.ApiException;
import errors.ErrorType;

import task.Syncable;

import request.Session;

import tracking.AnalyticsEventType;
import content.ContentCache;

import events.AnalyticsEvent;

import config.ChatConfig;

public class AnalyticsTracker implements Listener {

    public ChatConfig config;
    public final PlatformServices environment;
    public final ContentCache storage;
    public final PayloadBuilder payloadBuilder;
    /**
     * Events waiting to be sent. They are appended through addEvent and addAllEvents, and
     * flushEvents copies and empties the list through snapshotEvents and clearEvents.
     */
    public List<AnalyticsEvent>  pendingEvents;
    public final TaskRunner sdk;

    /**
     * Formats epoch seconds with exactly three decimals and US symbols, so the separator is a dot
     * whatever the default locale; e.g. 12345 ms divided by 1000 gives "12.345".
     */
    public static final DecimalFormat SECONDS_FORMAT;
    static {
        SECONDS_FORMAT = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
    }

    /**
     * Takes the config, payload builder and cache from the runner and platform, and subscribes to
     * the ANALYTICS category so onEventNotification can replay stored requests.
     */
    public AnalyticsTracker(final TaskRunner sdk, final PlatformServices environment) {
        this.sdk = sdk;
        this.environment = environment;
        payloadBuilder = environment.getPayloadBuilder();
        this.storage = environment.getContentCache();
        this.config = sdk.getConfig();
        sdk.getErrorReporter().addListener(ErrorReporter.Category.ANALYTICS, this);
        pendingEvents  = new ArrayList<AnalyticsEvent>();
    }

    public final void addEvent(AnalyticsEvent event) {
        pendingEvents.add(event);
    }

    public final void addAllEvents(List<AnalyticsEvent> currentEvents) {
        pendingEvents.addAll(currentEvents);
    }
    @Override
    public void onEventNotification(ErrorReporter.Category category) {
        // Notifications for other categories are ignored.
        if (category != ErrorReporter.Category.ANALYTICS) {
            return;
        }

        // Each cached entry is a complete parameter map saved by sendEvents after a retriable
        // failure.
        Map<String, HashMap<String, String>> activePackages = storage.getAll();
        if ((activePackages != null) && (activePackages.size() > 0)) {
            // One interceptor chain is built and reused for every stored entry.
            final Interceptor networkService = createEventSender();
            for (String key : activePackages.keySet()) {
                try {
                    // An entry is removed after a successful send or a NON_RETRIABLE failure. Any
                    // other ApiException stops the loop and propagates, so that entry and the ones
                    // not yet tried stay cached.
                    networkService.intercept(new Session(activePackages.get(key)));
                    storage.remove(key);
                } catch (ApiException apiException) {
                    if (apiException.errorCode == ErrorType.NON_RETRIABLE) {
                        storage.remove(key);
                        continue;
                    }
                    throw apiException;
                }
            }
        }
    }

    /**
     * Starts from the user parameters of the syncable and adds the install id, the serialized
     * events under "e", the device fields and config values. The plugin version, runtime version,
     * device language and locale display language are added only when non-empty; the other values
     * are put whatever the getters return.
     */
    public final HashMap<String, String> buildEventParams(final String eventPayload, final Syncable syncable) {
        final HashMap<String, String> sessionParams = RequestParams.userParams(syncable);

        sessionParams.put("id", getInstallId(syncable));
        sessionParams.put("e", eventPayload);
        final PlatformInfo deviceState = environment.getDeviceInfo();
        sessionParams.put("v", deviceState.getTimeZone());
        sessionParams.put("os", deviceState.getBuildId());
        sessionParams.put("av", deviceState.getCarrier());
        sessionParams.put("dm", deviceState.getSessionId());
        sessionParams.put("s", config.getString("sdkType"));

        String pluginVersion = config.getString("pluginVersion");
        String runtimeVersion = config.getString("runtimeVersion");
        if (!StringUtils.isEmpty(pluginVersion)) {
            sessionParams.put("pv", pluginVersion);
        }
        if (!StringUtils.isEmpty(runtimeVersion)) {
            sessionParams.put("rv", runtimeVersion);
        }
        sessionParams.put("rs", deviceState.getManufacturer());
        String deviceLang = deviceState.getLanguage();
        if (!StringUtils.isEmpty(deviceLang)) {
            sessionParams.put("cc",deviceLang);
        }
        sessionParams.put("ln", deviceState.getBrand());
        // Display name of the runner's locale language, rendered in the JVM's default display
        // locale.
        final String langName = sdk.getLocale().getDisplayLanguage();
        if (!StringUtils.isEmpty(langName)) {
            sessionParams.put("dln", langName);
        }
        sessionParams.put("and_id", deviceState.getSdkVersion());
        return sessionParams;
    }

    /**
     * Clears previous events
     */
    public synchronized void clearEvents() {
        if (pendingEvents != null) {
            pendingEvents.clear();
        }
    }

    /**
     * Falls back to the syncable's own id when the provider gives null or empty. This happens for
     * transient syncables, for those without an install key, or when the profile lookup returns
     * nothing.
     */
    public final String getInstallId(Syncable syncable) {
        InstallIdProvider installIdReader = new InstallIdProvider(environment);
        String installId = installIdReader.resolveInstallId(syncable);
        return (StringUtils.isEmpty(installId)) ? syncable.getFallbackId() : installId;
    }

    /**
     * Callers treat an ApiException from this chain with NON_RETRIABLE as final and any other
     * error code as worth storing or retrying.
     */
    public final Interceptor createEventSender() {
        FormPostRequest request = new FormPostRequest("/events/", sdk, environment);
        NonRetriableInterceptor nonRetriableInterceptor = new NonRetriableInterceptor(request);
        return new StatusCodeInterceptor(nonRetriableInterceptor);
    }

    /**
     * To make a copy of current events
     */
    public synchronized List<AnalyticsEvent> snapshotEvents() {
        // Copying under the lock gives the caller a list that later appends do not change; an
        // unset pending list yields an empty copy.
        List<AnalyticsEvent> returnData = new ArrayList<AnalyticsEvent>();
        if (pendingEvents != null) {
            returnData.addAll(pendingEvents);
        }
        return returnData;
    }

    /**
     * Public method to allow Sdk user to create custom Events
     * @param event the type of the event
     * @see AnalyticsEventType
     */
    public synchronized void trackEvent(AnalyticsEventType event) {
        addEventWithParams(event, null);
    }

    /**
     * Public method to allow Sdk user to create custom Events
     * @param event the type of the event
     * @param eventId Unique Id for the event in the string format
     * @see AnalyticsEventType
     */
    public synchronized void trackEventWithId(AnalyticsEventType event, String eventId) {
        // The given id travels as the params entry "id"; the event still gets its own random UUID
        // in addEventWithParams.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", eventId);
        addEventWithParams(event, params);
    }

    /**
     * Public method to allow SDK user to create custom Events
     * @param event the type of the event
     * @param params The params you want to associate with the event as key-value pairs.
     * @see AnalyticsEventType
     */
    public synchronized void addEventWithParams(AnalyticsEventType event, Map<String, Object> params){
        // Params may be null, as trackEvent passes, and are handed to the event unchanged.
        String eventTime = SECONDS_FORMAT.format( (double) System.currentTimeMillis() / 1000);
        String eventId = UUID.randomUUID().toString();
        addEvent(new AnalyticsEvent(eventId, event, params, eventTime));
    }

    /**
     * Records an app start event; pending events are sent when sending is forced, the session
     * has timed out or the last session time check fails, otherwise the event is stored.
     */
    public void trackAppLaunch(final Syncable syncable) {
        // With this flag set, no launch event is recorded and nothing is flushed.
        if ( config.getBoolean("disableAppLaunchEvent")) {
            return;
        }

        final AnalyticsEvent event;
        synchronized (this) {
            // Events persisted by earlier saveEvent calls are reloaded only when nothing is
            // pending in memory.
            if (CollectionUtils.isEmpty(pendingEvents)) {
                List<AnalyticsEvent> currentEvents = storage.loadEvents();
                addAllEvents(currentEvents);
            }
            final String id = UUID.randomUUID().toString();
            final String eventTime = SECONDS_FORMAT.format( (double) System.currentTimeMillis() / 1000);
            event = new AnalyticsEvent(id, AnalyticsEventType.APP_START,  null, eventTime);
            addEvent(event);
        }

        // Times are in milliseconds. Because abs is taken, a stored time ahead of the clock also
        // counts; e.g. last 1000, now 4000, timeout 3000 gives 3000 >= 3000, so the session is
        // over.
        boolean isSessionOver = Math.abs(System.currentTimeMillis() - config.getLastSessionTime()) >= config.getSessionTimeout();
        boolean isFirstLaunch = ObjectUtils.isNull(config.getLastSessionTime());
        // A flush sends the launch event together with everything pending; otherwise only the
        // launch event is persisted, so a later launch can reload it.
        if (config.isDeferredSendEnabled() || isSessionOver  || isFirstLaunch) {
            flushEvents(syncable);
        } else {
            storage.saveEvent(event);
        }
    }

    /**
     * A null or empty list sends nothing. On success the session timer is reset. A NON_RETRIABLE
     * failure is swallowed and the events are not kept. Any other ApiException saves the full
     * parameter map under a random key for onEventNotification, reports it under ANALYTICS and is
     * rethrown.
     */
    public final void sendEvents(final List<AnalyticsEvent> events, final Syncable syncable) {
        if (CollectionUtils.isEmpty(events)) {
            return;
        }
        final String eventPayload = payloadBuilder.serializeEvents(events);

        final HashMap<String, String> eventParams = buildEventParams(eventPayload, syncable);
        try {
            final Session session = new Session(eventParams);
            final Interceptor analyticsEventInterceptor = createEventSender();
            analyticsEventInterceptor.intercept(session);
            config.resetSessionTimer();
        } catch (ApiException apiException) {
            if (apiException.errorCode != ErrorType.NON_RETRIABLE) {
                //save
                final String id = UUID.randomUUID().toString();
                storage.save(id, eventParams);
                sdk.getErrorReporter().report(ErrorReporter.Category.ANALYTICS, apiException.getDetails());
                throw apiException;
            }
        }
    }

    /**
     * Send events
     */
    public void flushEvents(Syncable syncable) {
        // Memory and cache are emptied before sending. After a retriable failure, the same events
        // survive only as the single parameter entry that sendEvents saves.
        List<AnalyticsEvent> currentEvents = snapshotEvents();
        clearEvents();
        storage.clear();
        sendEvents(currentEvents, syncable);
    }
}
