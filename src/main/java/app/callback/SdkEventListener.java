package app.callback;

/**
 * A listener of two SDK events, each handed the event object. No caller names the two events;
 * NoOpListener, the one implementation, ignores both.
 */
public interface SdkEventListener {
    /**
     * Neither method has a default body, so every implementation must define both.
     */
    void onFirstEvent(Event event);

    void onSecondEvent(Event event);

    /** The event object. */
    class Event {
    }
}
