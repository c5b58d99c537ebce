package chat;

import app.messaging.Conversation;
import errors.ErrorInfo;

import java.util.List;

/**
 * The screen that shows conversation history page by page.
 */
public interface ChatView {
    void displayError(ErrorInfo error);

    void setLoading(boolean loading);

    /**
     * pageStarted and pageEnded bracket the loading of one page of history.
     */
    void pageStarted();

    void pageEnded();

    void refreshView();

    boolean isBusy();

    void beginUpdate();

    void showEntries(List<Conversation> entries, boolean more);

    void showStart();

    void showLoadError();
}
