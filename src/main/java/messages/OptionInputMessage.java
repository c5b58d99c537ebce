package messages;

import chat.messages.Author;
import chat.messages.MessageType;
import forms.FormState;

/**
 * A bot's text with options for the user to pick.
 */
public class OptionInputMessage extends AdminTextMessage {
    public FormState optionInput;

    /**
     * Keeps the given FormState itself, so later changes to it show in this message.
     */
    public OptionInputMessage(String body, String createdAt, long timestamp, Author author, FormState optionInput) {
        super(body, createdAt, timestamp, author, MessageType.ADMIN_TEXT_WITH_OPTION_INPUT);
        this.optionInput = optionInput;
    }

    /**
     * Copies the FormState, so edits on the copy never reach the original; null stays null.
     */
    public OptionInputMessage(OptionInputMessage message) {
        super(message);
        optionInput = message.optionInput == null ? null : new FormState(message.optionInput);
    }

    @Override
    public OptionInputMessage copy() {
        return new OptionInputMessage(this);
    }
}
