package messages;

import app.messaging.Conversation;
import chat.messages.Author;
import chat.messages.MessageType;
import task.Syncable;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's answer to a reopen request that goes to an agent: code is the kind of answer
 * (1 to 4) and detail the other conversation it names, if any.
 */
public class AgentRequestMessage extends SendableMessage {
    public String targetKey;
    public int sendStatus;
    /**
     * code stays 0 until set, and is then sent as "0".
     */
    public int code;
    public String detail;

    public AgentRequestMessage(String body, String createdAt, long timestamp, Author author, String targetKey, int sendStatus) {
        super(body, createdAt, timestamp, author, false, MessageType.AGENT_REQUEST);
        this.targetKey = targetKey;
        this.sendStatus = sendStatus;
    }

    public AgentRequestMessage(AgentRequestMessage message) {
        // All four fields are copied, so a copy sends the same request.
        super(message);
        targetKey = message.targetKey;
        sendStatus = message.sendStatus;
        code = message.code;
        detail = message.detail;
    }

    @Override
    public AgentRequestMessage copy() {
        return new AgentRequestMessage(this);
    }

    @Override
    public boolean isSendable() {
        return false;
    }

    @Override
    public void send(Syncable syncable, Conversation conversation) {
        // For example, code 2 with detail "81" sends request_type "2" and conversation_id "81".
        // detail stays null when no other conversation is named.
        Map<String, String> params = new HashMap<>();
        params.put("type", "agent_request");
        params.put("refers", targetKey);
        params.put("request_type", String.valueOf(code));
        params.put("conversation_id", detail);
        post(syncable, conversation, params);
    }
}
