package dynamicform;

/**
 * The host of a support screen, told when a part of it is turned on or off.
 */
public interface FeatureListener {
    /**
     * Called once per feature; false turns it off.
     */
    void setFeature(ScreenFeature type, boolean enabled);
}
