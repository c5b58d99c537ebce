package support;

import app.res.SdkCore;

/**
 * Where the screens offer to contact support; nowhere when the app turned off in-app
 * conversations.
 */
public class ContactUsVisibility {
    public enum Location {
        SEARCH_FOOTER
    }

    public static boolean isEnabled(Location location) {
        SdkCore core = SdkCore.getInstance();
        return core != null && !core.getKeyValueStore().getBoolean("disableInAppConversation", false);
    }
}
