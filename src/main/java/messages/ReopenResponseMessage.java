package messages;

import app.messaging.Conversation;
import chat.messages.Author;
import chat.messages.MessageType;
import task.Syncable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reopens the conversation in answer to the reopen request named by targetKey.
 */
public class ReopenResponseMessage extends SendableMessage {
    public String targetKey;
    public int sendStatus;

    public ReopenResponseMessage(String body, String createdAt, long timestamp, Author author, String targetKey, int sendStatus) {
        super(body, createdAt, timestamp, author, false, MessageType.REOPEN_RESPONSE);
        this.targetKey = targetKey;
        this.sendStatus = sendStatus;
    }

    public ReopenResponseMessage(ReopenResponseMessage message) {
        super(message);
        targetKey = message.targetKey;
        sendStatus = message.sendStatus;
    }

    @Override
    public ReopenResponseMessage copy() {
        return new ReopenResponseMessage(this);
    }

    /**
     * Always false; this message is created and sent by the SDK, never by the user's send action.
     */
    @Override
    public boolean isSendable() {
        return false;
    }

    @Override
    public void send(Syncable syncable, Conversation conversation) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "reopen");
        // targetKey ties the reopen to its ReopenRequestMessage; a null key is still put into the
        // map.
        params.put("refers", targetKey);
        post(syncable, conversation, params);
    }
}
