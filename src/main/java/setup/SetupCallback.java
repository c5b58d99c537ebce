package setup;

/**
 * The user set-up screen, as its presenter drives it.
 */
public interface SetupCallback {
    /** The user is set up: the conversation opens. */
    void open();

    /** The set-up is to run. */
    void onStartRequested();

    /** The set-up cannot finish: the support screens close. */
    void onReleaseRequested();
}
