package messages;

import chat.messages.Author;
import chat.messages.MessageType;
import chat.messages.SelectableOptionMessage;
import chat.messages.TextMessage;

/**
 * The option the user picked for a bot's input.
 */
public class OptionResponseMessage extends TextMessage {
    public String inputKey;
    public boolean allowSending;

    /**
     * input must not be null. Unlike FormResponseMessage, this does not mark the input as
     * answered.
     */
    public OptionResponseMessage(String body, String createdAt, long timestamp, Author author, SelectableOptionMessage input, boolean allowSending) {
        super(body, createdAt, timestamp, author, MessageType.USER_RESP_FOR_OPTION_INPUT);
        this.inputKey = input.key;
        this.allowSending = allowSending;
    }

    /**
     * Copies only this message's fields and leaves the selected option's message unchanged.
     */
    public OptionResponseMessage(OptionResponseMessage message) {
        super(message);
        inputKey = message.inputKey;
        allowSending = message.allowSending;
    }

    @Override
    public OptionResponseMessage copy() {
        return new OptionResponseMessage(this);
    }

    /**
     * Returns the answered input's key as the reference for this response.
     */
    @Override
    public String getRefers() {
        return inputKey;
    }
}
