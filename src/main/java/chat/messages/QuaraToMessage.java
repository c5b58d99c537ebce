/*
 * A text message of type USER_SMART_INTENT with an empty body that carries a list of intent
 * strings. The copy constructor gives the copy its own ArrayList, while applyUpdate adopts the
 * updating message's list reference.
 */
package chat.messages;

import java.util.ArrayList;
import java.util.List;

public class QuaraToMessage extends TextMessage {
    public List<String> intents;

    public QuaraToMessage(List<String> intents, String messageId, long timestamp, Author author) {
        super("", messageId, timestamp, author, MessageType.USER_SMART_INTENT);
        this.intents = intents;
    }

    public QuaraToMessage(QuaraToMessage quaraToMessage) {
        super(quaraToMessage);
        this.intents = new ArrayList<>(quaraToMessage.intents);
    }

    @Override
    public QuaraToMessage copy() {
        return new QuaraToMessage(this);
    }

    @Override
    public void applyUpdate(Message msg) {
        super.applyUpdate(msg);
        if (msg instanceof QuaraToMessage) {
            this.intents = ((QuaraToMessage) msg).intents;
        }
    }
}
