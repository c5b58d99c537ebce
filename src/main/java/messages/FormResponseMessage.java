package messages;

import chat.messages.Author;
import chat.messages.MessageType;
import chat.messages.TextMessage;

/**
 * The user's answer to a bot's text input; skipped when the user skipped the input.
 */
public class FormResponseMessage extends TextMessage {
    /**
     * Key of the text input this answers; getRefers returns it as the reference sent with the
     * answer.
     */
    public String inputKey;
    public boolean skipped;

    /**
     * Marks the given input as responded as a side effect, so input must not be null.
     */
    public FormResponseMessage(String body, String createdAt, long timestamp, Author author, TextInputMessage input, boolean skipped) {
        super(body, createdAt, timestamp, author, MessageType.USER_RESP_FOR_TEXT_INPUT);
        this.inputKey = input.key;
        this.skipped = skipped;
        input.responded = true;
    }

    /**
     * Copies only this message's fields and leaves the input's responded flag as it is.
     */
    public FormResponseMessage(FormResponseMessage message) {
        super(message);
        inputKey = message.inputKey;
        skipped = message.skipped;
    }

    @Override
    public FormResponseMessage copy() {
        return new FormResponseMessage(this);
    }

    @Override
    public String getRefers() {
        return inputKey;
    }
}
