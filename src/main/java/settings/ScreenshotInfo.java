package settings;

/**
 * The screenshot state kept for a conversation.
 */
public class ScreenshotInfo {
}
