package messages;

import app.messaging.Conversation;
import chat.messages.Author;
import chat.messages.MessageType;
import task.Syncable;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's answer to the agent's review request named by targetKey.
 */
public class ReviewResponseMessage extends SendableMessage {
    public String targetKey;

    public ReviewResponseMessage(String body, String createdAt, long timestamp, Author author, String targetKey) {
        super(body, createdAt, timestamp, author, false, MessageType.REVIEW_RESPONSE);
        this.targetKey = targetKey;
    }

    public ReviewResponseMessage(ReviewResponseMessage message) {
        super(message);
        targetKey = message.targetKey;
    }

    @Override
    public ReviewResponseMessage copy() {
        return new ReviewResponseMessage(this);
    }

    /**
     * Unlike ReopenResponseMessage, this sends the user's body and uses the inherited isSendable.
     */
    @Override
    public void send(Syncable syncable, Conversation conversation) {
        Map<String, String> params = new HashMap<>();
        params.put("body", body);
        params.put("type", "review");
        // targetKey names the review request being answered; a null key is still put into the map.
        params.put("refers", targetKey);
        post(syncable, conversation, params);
    }
}
