/*
 * Implements SdkEventListener with both event callbacks left empty, so every event is ignored.
 */
package app.callback;

public class NoOpListener implements SdkEventListener {
    @Override
    public void onFirstEvent(Event event) {
    }

    @Override
    public void onSecondEvent(Event event) {
    }
}
