/*
 * Posts a confirmation-accepted reply (type "ca") to a conversation's existing issue and merges
 * the server's copy of the message back into this object. send builds the form parameters and
 * calls postRequest, which delegates to the parent and sets send status 3 when the server reports
 * CONVERSATION_REOPEN_EXPIRED. createRequestChain supplies the interceptor stack for this message
 * type. Auth-token failures are passed to the context's auth handler. Every failure is rethrown to
 * the caller.
 */
package chat.messages;

import app.messaging.Conversation;
import app.net.AuthErrorInterceptor;
import app.net.CachingInterceptor;
import app.net.ConversationArchivedInterceptor;
import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.ReopenExpiredInterceptor;
import app.net.RetryingRequest;
import app.net.StatusCodeInterceptor;
import app.net.TimestampRetryInterceptor;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.Response;
import task.Syncable;

import java.util.Map;

public class ConfirmationAcceptedMessage extends ConfirmationMessage {
    public ConfirmationAcceptedMessage(String body, String confirmationId, long timestamp, Author author, int sendStatus) {
        super(body, confirmationId, timestamp, author, false, MessageType.CONFIRMATION_ACCEPTED, sendStatus);
    }

    public ConfirmationAcceptedMessage(ConfirmationAcceptedMessage confirmationAcceptedMessage) {
        super(confirmationAcceptedMessage);
    }

    /**
     * Always reports the message as not sendable, unlike the rejected variant, which returns true.
     */
    @Override
    public boolean isSendable() {
        return false;
    }

    @Override
    public Response postRequest(String url, Map<String, String> messageParams) {
        try {
            return super.postRequest(url, messageParams);
        } catch (ApiException e) {
            // Only a reopen-expired failure changes the send status before rethrowing. Every other
            // ApiException passes through untouched.
            if (e.errorCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                setSendStatus(3);
            }
            throw e;
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void send(Syncable syncable, Conversation conversation) {
        // A conversation without an issue id is refused here, before any request is made.
        // StringUtils.isEmpty treats an empty id the same as a missing one.
        if (StringUtils.isEmpty(conversation.getIssueId())) {
            throw new UnsupportedOperationException("ConfirmationAcceptedMessageDM send called with conversation in pre issue mode.");
        }

        // The map returned by userParams is extended in place with the message fields. "refers" is
        // always sent as an empty string.
        Map<String, String> messageParams = RequestParams.userParams(syncable);
        messageParams.put("body", body);
        messageParams.put("type", "ca");
        messageParams.put("refers", "");

        try {
            String issueUrl = getIssueUrl(conversation);
            Response response = postRequest(issueUrl, messageParams);
            Message message = platform.createResponseParser().parseConfirmationAccepted(response.body);

            // The server copy is merged first, then its id and author replace the local ones, so
            // the event cache stores the server-assigned identity.
            applyUpdate(message);
            id = message.id;
            author = message.author;
            platform.getEventCache().saveMessage(this);

        } catch (ApiException exception) {
            // Only the two auth-token errors reach the auth handler. The exception is rethrown
            // unchanged in every case.
            if (exception.errorCode == ErrorType.INVALID_AUTH_TOKEN || exception.errorCode == ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
                context.getAuthHandler().handleError(syncable, exception.errorCode);
            }
            throw exception;
        }
    }

    @Override
    public ConfirmationAcceptedMessage copy() {
        return new ConfirmationAcceptedMessage(this);
    }

    @Override
    public Interceptor createRequestChain(String url) {
        FormPostRequest formPostRequest = new FormPostRequest(url, context, platform);
        CachingInterceptor cachingInterceptor = new CachingInterceptor(formPostRequest,
                platform, getStatusPolicy(), url, String.valueOf(version));
        TimestampRetryInterceptor timestampRetryInterceptor = new TimestampRetryInterceptor(cachingInterceptor, platform);
        AuthErrorInterceptor authErrorInterceptor = new AuthErrorInterceptor(timestampRetryInterceptor);
        RetryingRequest retryingRequest = new RetryingRequest(authErrorInterceptor);
        ReopenExpiredInterceptor reopenExpiredInterceptor = new ReopenExpiredInterceptor(retryingRequest, platform);
        ConversationArchivedInterceptor conversationArchivedInteceptor = new ConversationArchivedInterceptor(reopenExpiredInterceptor);
        NonRetriableInterceptor nonRetriableInterceptor = new NonRetriableInterceptor(conversationArchivedInteceptor);
        return new StatusCodeInterceptor(nonRetriableInterceptor);
    }
}
