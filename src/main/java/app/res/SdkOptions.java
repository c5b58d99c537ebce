/*
 * Immutable bundle of SDK start-up options, created through SdkOptionsBuilder and turned into a
 * string-keyed map by toMap. The builder's public fields hold the defaults, and build passes them
 * positionally to the constructor. toMap writes fixed keys, leaves out zero icon and sound ids,
 * copies non-null extras over the fixed keys, fills sdkType only if extras did not, and writes the
 * notification channel id last.
 */
package app.res;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class SdkOptions {

    public final boolean inAppNotificationEnabled;
    public final boolean defaultFallbackLanguageEnabled;
    public final boolean inboxPollingEnabled;
    public final int notificationIcon;
    public final int largeNotificationIcon;
    public final int notificationSound;
    public final String font;
    public final boolean loggingEnabled;
    public final boolean errorReportingDisabled;
    public final int screenOrientation;
    public final String notificationChannelId;
    /**
     * May be null. Its non-null entries can replace any fixed key written before them: extras
     * holding enableLogging true yield true even when loggingEnabled is false.
     */
    @Nullable
    public final Map<String, Object> extras;

    /**
     * The parameter order differs from the field order, with the three icon and sound ids before
     * the two feature flags, so build must pass its arguments in exactly this order.
     */
    public SdkOptions(boolean inAppNotificationEnabled, int notificationIcon, // NOSONAR
               int largeNotificationIcon, int notificationSound, // NOSONAR
               boolean defaultFallbackLanguageEnabled, boolean inboxPollingEnabled, // NOSONAR
               String font, boolean loggingEnabled, boolean errorReportingDisabled, // NOSONAR
               int screenOrientation, String notificationChannelId, @Nullable Map<String, Object> extras) { // NOSONAR
        this.inAppNotificationEnabled = inAppNotificationEnabled;
        this.notificationIcon = notificationIcon;
        this.largeNotificationIcon = largeNotificationIcon;
        this.notificationSound = notificationSound;
        this.defaultFallbackLanguageEnabled = defaultFallbackLanguageEnabled;
        this.inboxPollingEnabled = inboxPollingEnabled;
        this.font = font;
        this.loggingEnabled = loggingEnabled;
        this.errorReportingDisabled = errorReportingDisabled;
        this.screenOrientation = screenOrientation;
        this.notificationChannelId = notificationChannelId;
        this.extras = extras;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("enableInAppNotification", inAppNotificationEnabled);
        // Zero means unset, so the key is left out rather than stored as 0.
        if (notificationIcon != 0) {
            map.put("notificationIcon", notificationIcon);
        }
        if (largeNotificationIcon != 0) {
            map.put("largeNotificationIcon", largeNotificationIcon);
        }
        if (notificationSound != 0) {
            map.put("notificationSound", notificationSound);
        }
        map.put("enableDefaultFallbackLanguage",
            defaultFallbackLanguageEnabled);
        map.put("enableInboxPolling", inboxPollingEnabled);
        map.put("enableLogging", loggingEnabled);
        map.put("disableErrorReporting", errorReportingDisabled);
        // A null font is still stored, since HashMap accepts null values.
        map.put("font", font);
        map.put("screenOrientation", screenOrientation);
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Null values are skipped, so an extras entry mapped to null can't erase a fixed
                // key.
                if (extras.get(key) != null) {
                    map.put(key, extras.get(key));
                }
            }
        }
        // Do not override already set value.
        if (!map.containsKey("sdkType")) {
            // Extras holding sdkType "x" keep "x"; without that key the map gets "android".
            map.put("sdkType", "android");
        }
        // Written after the extras, so an extras entry under this key is always replaced; the
        // value is null when the builder never set it.
        map.put("supportNotificationChannelId", notificationChannelId);
        return map;
    }

    public static class SdkOptionsBuilder {

        /**
         * Defaults: in-app notifications, fallback language and inbox polling on, logging off,
         * icon and sound ids zero, screen orientation -1.
         */
        public boolean inAppNotificationEnabled = true;
        public int notificationIcon;
        public int largeNotificationIcon;
        public int notificationSound;
        public boolean defaultFallbackLanguageEnabled = true;
        public boolean inboxPollingEnabled = true;
        public String font = null;
        public boolean loggingEnabled = false;
        public boolean errorReportingDisabled;
        public int screenOrientation = -1;
        public String notificationChannelId;
        public Map<String, Object> extras;

        public SdkOptionsBuilder setNotificationIcon(@DrawableRes int icon) {
            // A zero id is ignored and the previous value stays; the other fields are set
            // directly, as they are public.
            if (icon != 0) {
                notificationIcon = icon;
            }
            return this;
        }

        public SdkOptions build() {
            return new SdkOptions(inAppNotificationEnabled, notificationIcon,
                                  largeNotificationIcon, notificationSound,
                                  defaultFallbackLanguageEnabled, inboxPollingEnabled,
                                  font, loggingEnabled, errorReportingDisabled,
                                  screenOrientation, notificationChannelId, extras);

        }
    }
}
