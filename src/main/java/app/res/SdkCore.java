package app.res;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.foreground.LifecycleManager;
import app.platform.AppPlatform;
import dynamicform.FormActivity;
import config.ChatConfig;
import app.platform.KeyValueStore;
import errors.InstallException;

/**
 * The SDK's install: checks the credentials, creates the platform and the core component and
 * starts them; takes the SDK's push payloads, the delegate and the user identifier.
 */
public class SdkCore {
    public static final String SDK_VERSION = "7.9.0";
    private static final Pattern DOMAIN = Pattern.compile("[A-Za-z0-9.-]+(:[0-9]+)?");
    /**
     * Letters, digits, '_', '.' and '-' only.
     */
    private static final Pattern APP_ID = Pattern.compile("[A-Za-z0-9_.-]+");
    /** Option names that the SDK's store keeps under another key. */
    private static final Map<String, String> STORE_KEYS = new HashMap<>();

    static {
        // Options not listed here are stored under their own name.
        STORE_KEYS.put("notificationIcon", "notificationIconId");
        STORE_KEYS.put("largeNotificationIcon", "notificationLargeIconId");
        STORE_KEYS.put("enableDefaultFallbackLanguage", "defaultFallbackLanguageEnable");
    }

    /**
     * Volatile, so getInstance() and initialize() read the published instance without the lock.
     */
    private static volatile SdkCore instance;
    private static SdkFacade.SdkDelegate delegate;
    private static String pendingUserIdentifier;

    public final Application app;
    public final AppPlatform platform;
    public final DefaultSdkComponent component;

    private SdkCore(Application app, AppPlatform platform, DefaultSdkComponent component) {
        this.app = app;
        this.platform = platform;
        this.component = component;
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public static Context getApplicationContext() {
        // Throws NullPointerException before start().
        return instance.app;
    }

    /** The support chat's configuration (names, avatars). */
    public ChatConfig getSupportConfig() {
        return component.component.getConfig();
    }

    public KeyValueStore getKeyValueStore() {
        return platform.getPreferences();
    }

    /**
     * Installs the SDK for the account at domain with the api key and app id, once per process.
     *
     * @throws InstallException when the api key, domain or app id is not valid.
     */
    public static synchronized void start(Application app, String apiKey, String domain, String appId,
                                          Map<String, Object> config) throws InstallException {
        // Checked before the instance test, so bad arguments throw even after a successful
        // install.
        if (apiKey == null || apiKey.trim().isEmpty() || domain == null || !DOMAIN.matcher(domain).matches()
                || appId == null || !APP_ID.matcher(appId).matches()) {
            throw new InstallException("Install called with invalid api key, domain or app id");
        }
        // Later valid calls change nothing, and their config is ignored.
        if (instance != null) {
            return;
        }
        AppPlatform platform = new AppPlatform(app, appId, SDK_VERSION, apiKey);
        Map<String, Serializable> settings = settings(config);
        // Put after the options, so a "domain" entry in config is overwritten by the argument.
        settings.put("domain", domain);
        platform.getPreferences().putAll(settings);
        instance = new SdkCore(app, platform, new DefaultSdkComponent(platform));
        // Runs after instance is set; otherwise setUserIdentifier would only queue the identifier
        // again.
        if (pendingUserIdentifier != null) {
            setUserIdentifier(pendingUserIdentifier);
        }
        LifecycleManager.getInstance().init(app, false);
        // The component starts last, once settings, identifier and lifecycle are in place.
        instance.component.start();
    }

    /** Takes a push payload of the SDK and shows its notification. */
    public static void initialize(Context context, Map<String, String> data) {
        SdkCore core = instance;
        if (core == null || data == null) {
            return;
        }
        Long conversationId = null;
        try {
            // Long.valueOf and Integer.parseInt also throw NumberFormatException on a missing
            // (null) value, so absent keys take these branches.
            conversationId = Long.valueOf(data.get("issue_id"));
        } catch (NumberFormatException e) {
            // a payload without a conversation id still gets its notification
        }
        int count = 1;
        try {
            count = Integer.parseInt(data.get("unread_count"));
        } catch (NumberFormatException e) {
            // one new message when the payload does not say
        }
        // The context is set for this notification only and cleared after it.
        core.platform.setContext(context);
        core.platform.showNotification(conversationId, core.getKeyValueStore().getString("domain", null), count,
                data.get("campaign_id"), true);
        core.platform.setContext(null);
    }

    /** Opens the conversation screen (the new-conversation form when the user has none). */
    public static void showConversation(Activity activity, Map<String, Object> options) {
        showScreen(activity, FormActivity.SCREEN_CONVERSATION, null, options);
    }

    /** Opens the FAQ section with its questions. */
    public static void showFAQSection(Activity activity, String sectionId, Map<String, Object> options) {
        showScreen(activity, FormActivity.SCREEN_FAQ_SECTION, sectionId, options);
    }

    /** Opens one FAQ by its publish id. */
    public static void showSingleFAQ(Activity activity, String questionId, Map<String, Object> options) {
        showScreen(activity, FormActivity.SCREEN_SINGLE_FAQ, questionId, options);
    }

    /** The options (such as enableContactUs) are kept with the SDK's settings, where the screens read them. */
    private static void showScreen(Activity activity, String screen, String id, Map<String, Object> options) {
        requireStarted();
        // Options merge into the stored settings and stay for later screens until overwritten.
        instance.getKeyValueStore().putAll(settings(options));
        activity.startActivity(new Intent(activity, FormActivity.class)
                .putExtra(FormActivity.EXTRA_SCREEN, screen).putExtra(FormActivity.EXTRA_ID, id));
    }

    /** The options as the SDK's store keeps them: the serializable values, under the store's names. */
    private static Map<String, Serializable> settings(Map<String, Object> config) {
        Map<String, Serializable> settings = new HashMap<>();
        if (config != null) {
            for (Map.Entry<String, Object> e : config.entrySet()) {
                // Non-serializable and null values are dropped.
                if (e.getValue() instanceof Serializable) {
                    String key = STORE_KEYS.containsKey(e.getKey()) ? STORE_KEYS.get(e.getKey()) : e.getKey();
                    settings.put(key, (Serializable) e.getValue());
                }
            }
        }
        return settings;
    }

    private static void requireStarted() {
        if (instance == null) {
            throw new IllegalStateException("support SDK not started");
        }
    }

    /**
     * Can be set before start(); it is kept in a static field.
     */
    public static synchronized void setDelegate(SdkFacade.SdkDelegate value) {
        delegate = value;
    }

    public static synchronized SdkFacade.SdkDelegate getDelegate() {
        return delegate;
    }

    /** Keeps the identifier as the user's meta identifier; before the install it waits for it. */
    public static synchronized void setUserIdentifier(String identifier) {
        if (instance == null) {
            // Kept until start(). The last identifier set before it wins.
            pendingUserIdentifier = identifier;
            return;
        }
        pendingUserIdentifier = null;
        instance.getKeyValueStore().putString("userMetaIdentifier", identifier);
    }

    /** The device's settings; its getLocale() is the locale the support screens format with. */
    public app.platform.PlatformInfo getPlatformInfo() {
        return platform.getDeviceInfo();
    }

    public delegate.DelegateManager getDelegateManager() {
        // A new manager per call, wrapping whatever delegate is set at that moment.
        return new delegate.DelegateManager(getDelegate());
    }
}
