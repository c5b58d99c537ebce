package settings;

/**
 * The user's support settings.
 */
public class Settings {
    public volatile boolean enabled = true;

    /** Whether the support screens may load and show conversations. */
    public boolean isEnabled() {
        return enabled;
    }
}
