package dynamicform;

/**
 * The parts of the support screens a host can turn on or off.
 */
public enum ScreenFeature {
    /**
     * Passed to FeatureListener.setFeature along with whether to turn it on.
     */
    SCREENSHOT_ATTACHMENT, START_NEW_CONVERSATION
}
