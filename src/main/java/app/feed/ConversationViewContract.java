package app.feed;

import forms.FormState.Option;
import chat.messages.Message;
import errors.ErrorCode;
import forms.FormState;
import intents.ConversationStatus;
import intents.Section;

import java.util.List;
import java.util.Map;

/**
 * What the conversation screen shows, as its presenter drives it.
 */
public interface ConversationViewContract {
    void onRefreshRequested();

    void setMetadataFlags(Map<String, Boolean> flags);

    void hidePicker(boolean animated);

    String getInputDraft();

    String getReplyText();

    void showEmptyPicker();

    /**
     * Paired with hideClearSearchButton; the later call decides whether the button shows.
     */
    void showClearSearchButton();

    void hideClearSearchButton();

    void setMessages(List<Message> messages);

    void setReplyText(String message);

    void openLink(String address);

    void openAttachment(String localPath, String contentType);

    void openDownloadUrl(String downloadUrl);

    void openMediaAttachment(String attachmentUrl, String contentType);

    void showValidationError(int errorType);

    void hideValidationError();

    void hideSkipBubble();

    void hideReplyBox();

    void refreshControls();

    void onOptionsCleared();

    void hideNetworkError();

    void showNetworkError(int networkState);

    /**
     * Paired with disableAttachments; the later call decides whether attaching is offered.
     */
    void enableAttachments();

    void disableAttachments();

    void updateOptions(List<Option> options);

    void notifyAdapterChanged();

    void showError(ErrorCode errorCode);

    void scrollToLastMessage();

    /**
     * start is the first list position and count how many follow; start 3, count 2 covers
     * positions 3 and 4.
     */
    void onMessagesAdded(int start, int count);

    /**
     * Same start-and-count range form as onMessagesAdded.
     */
    void onMessagesUpdated(int start, int count);

    /**
     * Same start-and-count range form as onMessagesAdded.
     */
    void onMessagesRemoved(int start, int count);

    /** The history row at the top of the list: none, loading the previous conversations, or their error. */
    void setHistoryState(chat.messages.LoadingState state);

    void updateConversationStatus(ConversationStatus status);

    void hideKeyboard();

    void updateForm(FormState formState);

    /**
     * skipMessage goes with the skip choice, which shows only when isSkipVisible is true.
     */
    void showOptionsPicker(List<Option> options, String title, boolean isSkipVisible, String skipMessage);

    void showCsatSubmitted();

    void handleCsatState(chat.messages.MessageMarker messageMarker);

    void openSection(Section section);

    /** Shows or hides the row that says the agent is typing. */
    void setAgentTyping(boolean typing);

    /** Offers the attachment options (each one's title as its id) under the attach button. */
    void showOptionsMenu(List<Integer> options);
}
