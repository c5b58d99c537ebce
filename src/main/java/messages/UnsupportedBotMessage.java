package messages;

import app.messaging.Conversation;
import chat.messages.Author;
import chat.messages.MessageType;
import task.Syncable;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the bot that the device could not show one of its inputs (botEvent, with the reason),
 * so the bot moves on; refersKey names that input's message.
 */
public class UnsupportedBotMessage extends SendableMessage {
    public String botEvent;
    public String reason;
    public String inputValue;
    public String refersKey;
    public int sendStatus;

    public UnsupportedBotMessage(String body, String createdAt, long timestamp, Author author, String botEvent,
                                 String reason, String inputValue, String refersKey, int sendStatus) {
        super(body, createdAt, timestamp, author, false, MessageType.USER_BOT_CONTROL);
        this.botEvent = botEvent;
        this.reason = reason;
        this.inputValue = inputValue;
        this.refersKey = refersKey;
        this.sendStatus = sendStatus;
    }

    public UnsupportedBotMessage(UnsupportedBotMessage message) {
        super(message);
        botEvent = message.botEvent;
        reason = message.reason;
        inputValue = message.inputValue;
        refersKey = message.refersKey;
        sendStatus = message.sendStatus;
    }

    @Override
    public UnsupportedBotMessage copy() {
        return new UnsupportedBotMessage(this);
    }

    /**
     * Always false; this message is created and sent by the SDK, not by the user's send action.
     */
    @Override
    public boolean isSendable() {
        return false;
    }

    @Override
    public void send(Syncable syncable, Conversation conversation) {
        Map<String, String> params = new HashMap<>();
        params.put("body", body);
        // The request type comes from botEvent, not from a fixed value as in the other responses.
        params.put("type", botEvent);
        params.put("reason", reason);
        params.put("input", inputValue);
        // refersKey names the bot message whose input could not be shown.
        params.put("refers", refersKey);
        post(syncable, conversation, params);
    }
}
