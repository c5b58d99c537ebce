package settings;

/**
 * The user's support settings.
 */
public class Settings {
}
