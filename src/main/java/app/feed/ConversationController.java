package app.feed;

import intents.ConversationStatus;
import intents.Section;

/**
 * The overlay of the conversation screen that leads the user to a first message: the
 * smart-intent sheet.
 */
public interface ConversationController {
    void showSmartIntents(Section section);

    void setQuaraToState(ConversationStatus status);

    boolean isNotRootState();

    /**
     * Two separate flags: whether the send button shows and whether it can be tapped.
     */
    void setSendButtonState(boolean showSendButton, boolean enabled);

    String getInputText();

    void setInputText(String text);

    void setClearButtonVisible(boolean visible);

    /**
     * Paired with hideErrorMessage, which clears what this shows.
     */
    void showInputError();

    void hideErrorMessage();

    void onDismiss(boolean animate);
}
