package app.res;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Patterns;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import errors.InstallException;

/**
 * The support SDK's core as far as the app's start needs it: it checks the install credentials,
 * keeps the delegate, the configuration and the user identifier, and takes the pushes meant for
 * the SDK.
 */
public class SdkCore {
    private static SdkFacade.SdkDelegate delegate;
    private static Application application;
    private static Map<String, Object> config;
    private static String userIdentifier;
    private static final Map<String, String> pendingPush = new HashMap<>();

    public static void setDelegate(SdkFacade.SdkDelegate sdkDelegate) {
        delegate = sdkDelegate;
    }

    public static SdkFacade.SdkDelegate getDelegate() {
        return delegate;
    }

    /**
     * The app passes its brand's api key, domain and app id, in this order.
     */
    public static void start(Application app, String apiKey, String domain, String appId,
                             @Nullable Map<String, Object> options) throws InstallException {
        if (apiKey == null || apiKey.trim().isEmpty() || apiKey.contains(" ")) {
            throw new InstallException("invalid api key");
        }
        if (domain == null || !Patterns.DOMAIN_NAME.matcher(domain).matches()) {
            throw new InstallException("invalid domain: " + domain);
        }
        if (appId == null || appId.trim().isEmpty() || appId.contains(" ")) {
            throw new InstallException("invalid app id");
        }
        application = app;
        config = options == null ? new HashMap<>() : options;
    }

    public static boolean isStarted() {
        return application != null;
    }

    public static Map<String, Object> getConfig() {
        return config;
    }

    /**
     * A push from the SDK's server; kept until the SDK's conversation screens read it.
     */
    public static void initialize(Context context, Map<String, String> push) {
        pendingPush.clear();
        pendingPush.putAll(push);
    }

    public static Map<String, String> getPendingPush() {
        return pendingPush;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    // The support screens are the full SDK's; the calls are accepted here once the SDK has started.
    public static void showConversation(Activity activity, @Nullable Map<String, Object> options) {
        requireStarted();
    }

    public static void showFAQSection(Activity activity, String sectionId, @Nullable Map<String, Object> options) {
        requireStarted();
    }

    public static void showSingleFAQ(Activity activity, String questionId, @Nullable Map<String, Object> options) {
        requireStarted();
    }

    private static void requireStarted() {
        if (application == null) {
            throw new IllegalStateException("support SDK not started");
        }
    }
}
