package chat.messages;

import messages.SendableMessage;
import request.Response;
import request.Session;

import java.util.Map;

/**
 * The user's answer to "did this solve your problem?". sendStatus is 1 while it waits to be sent
 * and 3 once the server said the reopen window had expired.
 */
public abstract class ConfirmationMessage extends SendableMessage {
    public int sendStatus;

    public ConfirmationMessage(String body, String confirmationId, long timestamp, Author author, boolean fromAdmin, MessageType type, int sendStatus) {
        super(body, confirmationId, timestamp, author, fromAdmin, type);
        this.sendStatus = sendStatus;
    }

    public ConfirmationMessage(ConfirmationMessage message) {
        super(message);
        this.sendStatus = message.sendStatus;
    }

    public Response postRequest(String url, Map<String, String> messageParams) {
        return createRequestChain(url).intercept(new Session(messageParams));
    }

    /**
     * Each change of status is saved right away, so it survives a restart.
     */
    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
        platform.getEventCache().saveMessage(this);
    }

    /**
     * Only status 1 may be sent. Status 3 (expired), or any other value, keeps it from being ready
     * whatever super says.
     */
    @Override
    public boolean isReady() {
        return sendStatus == 1 && super.isReady();
    }
}
