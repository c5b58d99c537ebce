package messages;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * A bot message with an input this device cannot show; inputValue is that input's kind.
 */
public class UnsupportedAdminMessage extends Message {
    /**
     * Kept, so a matching UnsupportedBotMessage can report which input kind could not be shown.
     */
    public String inputValue;

    public UnsupportedAdminMessage(String body, String createdAt, long timestamp, Author author, String inputValue) {
        super(body, createdAt, timestamp, author, true, MessageType.UNSUPPORTED_ADMIN_MESSAGE_WITH_INPUT);
        this.inputValue = inputValue;
    }

    public UnsupportedAdminMessage(UnsupportedAdminMessage message) {
        super(message);
        inputValue = message.inputValue;
    }

    @Override
    public UnsupportedAdminMessage copy() {
        return new UnsupportedAdminMessage(this);
    }

    /**
     * Always false; the user cannot send this bot message.
     */
    @Override
    public boolean isSendable() {
        return false;
    }
}
