package chat;

import screenshot.ScreenshotInfo;
import errors.ErrorCode;

import java.util.ArrayList;

/**
 * Callbacks for the new-conversation form: attach and retry requests, errors, the conversation
 * started, an item removed, and changes of its attachments and screenshot.
 */
public interface ChatViewCallbacks {
    void onAttachClicked();
    void onError(ErrorCode error);
    void onRetry();
    void onItemRemoved(long id);
    void onConversationStarted();
    void onScreenshotChanged(ScreenshotInfo lastInfo);
    void onAttachmentsChanged(ArrayList attachments);
}
