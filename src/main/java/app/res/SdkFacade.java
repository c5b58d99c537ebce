package app.res;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import errors.InstallException;

/**
 * Static entry points that forward each call to SdkCore; this class holds no state of its own.
 */
public class SdkFacade {

    public static void initialize(Context c, Map<String, String> m) {
        SdkCore.initialize(c, m);
    }

    /**
     * Sets the sdk delegate.
     *
     * @param delegate The delegate to pass on to the sdk core
     */
    public static void setDelegate(SdkDelegate delegate) {
        SdkCore.setDelegate(delegate);
    }

    /**
     * Starts the sdk.
     *
     * @param app The application instance.
     * @param key The application key.
     * @param secret The secret for the account.
     * @param domain The domain string.
     * @param config The configuration map.
     * @throws InstallException Propagated from the sdk core.
     * @deprecated Use {@link #startWithOptions(Application, String, String, String, SdkOptions)} instead
     */
    @Deprecated
    public static void startLegacy(Application app, String key, String secret, String domain,
                              @Nullable Map<String, Object> config) throws InstallException {
        SdkCore.start(app, key, secret, domain, config);
    }

    /**
     * Starts the sdk.
     *
     * @param app The application instance.
     * @param key The application key.
     * @param secret The secret for the account.
     * @param domain The domain string.
     * @param config The options, converted to a configuration map.
     * @throws InstallException Propagated from the sdk core.
     */
    public static void startWithOptions(Application app, String key, String secret, String domain,
                                   @Nullable SdkOptions config) throws InstallException {
        // A fresh map is always passed on, so the core receives an empty map rather than null when
        // no options are given.
        Map<String, Object> map = new HashMap<>();
        if (config != null) {
            // Options are copied into a mutable map the caller does not hold, so later changes by
            // the core do not reach the options object.
            map.putAll(config.toMap());
        }
        // Both start paths end in the same core call, so the deprecated method stays the single
        // place that reaches SdkCore.start.
        startLegacy(app, key, secret, domain, map);
    }

    /**
     * Passes the user identifier on to the sdk core.
     *
     * @param identifier The identifier to associate.
     */
    public static void setUserIdentifier(String identifier) {
        SdkCore.setUserIdentifier(identifier);
    }

    public static void showConversation(Activity activity, @Nullable Map<String, Object> config) {
        SdkCore.showConversation(activity, config);
    }

    public static void showFAQSection(Activity activity, String sectionId, @Nullable Map<String, Object> config) {
        SdkCore.showFAQSection(activity, sectionId, config);
    }

    public static void showSingleFAQ(Activity activity, String questionId, @Nullable Map<String, Object> config) {
        SdkCore.showSingleFAQ(activity, questionId, config);
    }

    /**
     * Implemented outside this class and registered through setDelegate; the facade itself never
     * calls these methods.
     */
    public interface SdkDelegate {
        void startWithOptions(Application app, String key, String secret, String domain,
                         @Nullable Map<String, Object> config);

        void startWithMap(Application app, String key, String secret, String domain,
                          @Nullable Map<String, Object> config);

        void setUserIdentifier(String identifier);

        void handleIntent(Context context, Intent intent);
    }
}
