package listeners;

/**
 * Told when the SDK's logging starts and stops, with the SDK's state.
 */
public interface SdkListener {
    void onStarted(String state);

    void onStopped(String state);
}
