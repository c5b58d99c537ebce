package chat.messages;

import forms.FormState;

/**
 * The options of a bot's input, shown for the user to pick from; referredType is the kind of
 * message whose input they belong to, key that message's key.
 */
public class SelectableOptionMessage extends Message {
    public FormState option;
    public MessageType referredType;

    public SelectableOptionMessage(String body, String createdAt, long timestamp, Author author, FormState option, MessageType referredType) {
        // The type is always OPTION_INPUT; the kind of message it belongs to is in referredType.
        super(body, createdAt, timestamp, author, true, MessageType.OPTION_INPUT);
        this.option = option;
        this.referredType = referredType;
    }

    public SelectableOptionMessage(SelectableOptionMessage message) {
        super(message);
        // A new FormState is built from the original's instead of sharing it; null stays null.
        option = message.option == null ? null : new FormState(message.option);
        referredType = message.referredType;
    }

    @Override
    public SelectableOptionMessage copy() {
        return new SelectableOptionMessage(this);
    }
}
