package messages;

import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

/**
 * Marks where a bot took over the conversation (botEvent "bot_started") or left it ("bot_ended").
 */
public class BotControlMessage extends Message {
    public String botEvent;

    public BotControlMessage(String body, String createdAt, long timestamp, Author author, String botEvent) {
        super(body, createdAt, timestamp, author, true, MessageType.ADMIN_BOT_CONTROL);
        // botEvent is kept as given; values other than the two named are not rejected.
        this.botEvent = botEvent;
    }

    public BotControlMessage(BotControlMessage message) {
        super(message);
        // The copy keeps botEvent, so start and end markers survive copying.
        botEvent = message.botEvent;
    }

    @Override
    public BotControlMessage copy() {
        return new BotControlMessage(this);
    }

    @Override
    public boolean isSendable() {
        return false;
    }
}
