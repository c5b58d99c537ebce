package tracking;

/**
 * The kinds of SDK analytics events and the key each is sent under.
 */
public enum AnalyticsEventType {
    /**
     * Each key is distinct; the key, not the constant name, is what is sent.
     */
    APP_START("a"),
    CONVERSATION_POSTED("p"),
    MESSAGE_ADDED("m"),
    RESOLUTION_ACCEPTED("y"),
    RESOLUTION_REJECTED("n"),
    TIMER_EXPIRED("te"),
    DYNAMIC_FORM_OPEN("dfo"),
    DYNAMIC_FORM_CLOSE("dfc");

    public final String key;

    AnalyticsEventType(String key) {
        this.key = key;
    }
}
