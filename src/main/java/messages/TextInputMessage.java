package messages;

import chat.messages.Author;
import chat.messages.MessageType;
import forms.FormState;

/**
 * A bot's text with a text field for the user's answer; responded once the user answered.
 */
public class TextInputMessage extends AdminTextMessage {
    public FormState input;
    public boolean responded;

    public TextInputMessage(String body, String createdAt, long timestamp, Author author, FormState input, boolean responded) {
        super(body, createdAt, timestamp, author, MessageType.ADMIN_TEXT_WITH_TEXT_INPUT);
        this.input = input;
        this.responded = responded;
    }

    /**
     * Copies the FormState, so edits on the copy never reach the original; null stays null.
     */
    public TextInputMessage(TextInputMessage message) {
        super(message);
        // responded is set to true by the FormResponseMessage constructor once the user answers.
        input = message.input == null ? null : new FormState(message.input);
        responded = message.responded;
    }

    @Override
    public TextInputMessage copy() {
        return new TextInputMessage(this);
    }
}
