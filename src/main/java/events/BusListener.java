package events;

/**
 * Registered on the EventBus while a screen is shown; told when what it shows may have changed.
 */
public interface BusListener {
    /**
     * Called for every refresh while registered.
     */
    void onRefresh();
}
