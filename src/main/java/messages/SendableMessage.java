package messages;

import app.messaging.Conversation;
import app.net.RequestParams;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;
import request.Response;
import request.Session;
import task.Syncable;
import util.StringUtils;

import java.util.Map;

/**
 * A message the device sends to the server, and sends again later until the server has it.
 */
public abstract class SendableMessage extends Message {
    public SendableMessage(String body, String createdAt, long timestamp, Author author, boolean fromAdmin, MessageType type) {
        super(body, createdAt, timestamp, author, fromAdmin, type);
    }

    public SendableMessage(SendableMessage message) {
        super(message);
    }

    /**
     * Ready to be sent: the server does not have it yet.
     */
    public boolean isReady() {
        return StringUtils.isEmpty(id);
    }

    public abstract void send(Syncable syncable, Conversation conversation);

    /**
     * Posts the user's params and these to the conversation's messages endpoint; the server's copy
     * updates this message, which is then saved.
     */
    public void post(Syncable syncable, Conversation conversation, Map<String, String> params) {
        // User params go in first, so a key in params with the same name replaces the user's
        // value.
        Map<String, String> requestParams = RequestParams.userParams(syncable);
        requestParams.putAll(params);
        String url = conversation.isPreissue() ? getPreissueUrl(conversation) : getIssueUrl(conversation);
        // Blocks the calling thread until the server answers.
        Response response = createRequestChain(url).intercept(new Session(requestParams));
        Message message = platform.createResponseParser().parseMessage(response.body, false);
        // Takes the server's copy, including its id, before saving, so the saved message is no
        // longer ready.
        applyUpdate(message);
        platform.getEventCache().saveMessage(this);
        notifyChanged();
    }
}
