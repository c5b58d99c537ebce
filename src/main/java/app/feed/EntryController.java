package app.feed;

import errors.ErrorInfo;

/**
 * Loads a conversation from the server for the history list.
 */
public interface EntryController {
    /**
     * Told how a load goes.
     */
    interface Listener {
        void setLoading(boolean loading);

        void displayError(ErrorInfo error);
    }

    /**
     * Reports progress and failures of loading that conversation to the given listener.
     */
    void loadFor(Listener listener, String conversationName);

    void refresh();

    boolean isReady();
}
