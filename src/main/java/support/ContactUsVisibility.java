package support;

import app.res.SdkCore;

/**
 * Where the screens offer to contact support: everywhere when the app opened them with the option
 * enableContactUs "always", else nowhere when the app turned off in-app conversations.
 */
public class ContactUsVisibility {
    public enum Location {
        SEARCH_FOOTER
    }

    public static boolean isEnabled(Location location) {
        SdkCore core = SdkCore.getInstance();
        return core != null && ("always".equals(core.getKeyValueStore().getString("enableContactUs", null))
                || !core.getKeyValueStore().getBoolean("disableInAppConversation", false));
    }
}
