package chat;

import screenshot.ScreenshotInfo;
import errors.ErrorCode;

import java.util.ArrayList;

/**
 * Callbacks for a chat view about loading, new messages, removals and status.
 */
public interface ChatViewCallbacks {
    void onLoad();
    void onMessageReceived(ErrorCode error);
    void onClear();
    void onItemRemoved(long id);
    void onRefresh();
    void onScreenshotChanged(ScreenshotInfo lastInfo);
    void onItemsAdded(ArrayList messages);
}
