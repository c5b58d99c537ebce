package settings;

/**
 * The options kept for a conversation.
 */
public class SettingsOptions {
}
