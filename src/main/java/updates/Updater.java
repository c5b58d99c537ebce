package updates;

/**
 * The in-app update switch: App turns it on at start.
 */
public class Updater {
    private static final Updater INSTANCE = new Updater();
    /**
     * Starts off; the single shared instance holds the switch for the whole process.
     */
    private boolean enabled;

    public static Updater instance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
