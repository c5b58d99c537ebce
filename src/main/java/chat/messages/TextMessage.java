/*
 * A sendable user text message that posts itself to the conversation's preissue or issue url and
 * tracks progress in sendState. send skips messages already sending, sent or non-retryable. It
 * then builds parameters from the overridable hooks newRequestParams, getType and getRefers, runs
 * the request through createRequestChain and parses the reply with parseServerCopy. On success it
 * merges the server copy, persists, notifies, logs an analytics event and marks the reply draft
 * sent. On failure it maps the error to a retryable state or leaves the state alone, then rethrows
 * wrapped.
 */
package chat.messages;

import app.messaging.Conversation;
import app.net.Interceptor;
import app.net.RequestParams;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import tracking.AnalyticsEventType;
import request.Session;
import request.Response;
import task.Syncable;
import messages.SendableMessage;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class TextMessage extends SendableMessage {
    /**
     * Null until first set. send treats null like UNSENT_RETRYABLE.
     */
    public SendState sendState;

    public TextMessage(String body, String messageId, long timestamp, Author author) {
        super(body, messageId, timestamp, author, false, MessageType.USER_TEXT);
    }

    public TextMessage(String body, String messageId, long timestamp, Author author, MessageType type) {
        super(body, messageId, timestamp, author, false, type);
    }

    public TextMessage(TextMessage textMessage) {
        super(textMessage);
        sendState = textMessage.sendState;
    }

    @Override
    public TextMessage copy() {
        return new TextMessage(this);
    }

    public Map<String, String> newRequestParams() throws ParseException {
        return new HashMap<>();
    }

    @Override
    public boolean isSendable() {
        return true;
    }

    public SendState getSendState() {
        return sendState;
    }

    public TextMessage parseServerCopy(Response response) {
        return platform.createResponseParser().parseTextMessage(response.body);
    }

    @Override
    public void send(Syncable syncable, Conversation conversation) {
        // Guards against sending a message twice or resending one marked as not retryable.
        if (sendState == SendState.SENDING || sendState == SendState.SENT || sendState == SendState.UNSENT_NOT_RETRYABLE) {
            return;
        }
        // Marked SENDING before any request, so a repeated send call made while this one runs
        // returns early, and setUnsent leaves it alone.
        setSendState(SendState.SENDING);
        String messageUrl;
        if (conversation.isPreissue()) {
            messageUrl = getPreissueUrl(conversation);
        } else {
            messageUrl = getIssueUrl(conversation);
        }

        try {
            // newRequestParams may throw ParseException, which the second catch turns into a
            // retryable state.
            Map<String, String> requestParams = newRequestParams();
            // User params are added after the subclass params and overwrite any shared keys. body,
            // type and refers then overwrite both.
            requestParams.putAll(RequestParams.userParams(syncable));
            requestParams.put("body", body);
            requestParams.put("type", getType());
            requestParams.put("refers", getRefers());

            Session request = new Session(requestParams);

            Interceptor interceptor = createRequestChain(messageUrl);
            Response response = interceptor.intercept(request);

            Message message = parseServerCopy(response);
            // Assigned directly rather than through setSendState. The notifyChanged call after
            // saving announces the change.
            sendState = SendState.SENT;
            applyUpdate(message);
            id = message.id;
            author = message.author;
            platform.getEventCache().saveMessage(this);
            notifyChanged();

            HashMap<String, Object> eventParams = new HashMap<>();
            // The issue id and acid are added to the analytics event only when non-empty.
            if (StringUtils.isNotEmpty(conversation.getIssueId())) {
                eventParams.put("id", conversation.getIssueId());
            }
            eventParams.put("type", "txt");
            if (StringUtils.isNotEmpty(conversation.getAcid())) {
                eventParams.put("acid", conversation.getAcid());
            }

            context.getAnalytics().addEventWithParams(AnalyticsEventType.MESSAGE_ADDED, eventParams);
            context.getReplyDrafts().markSent(body);

        } catch (ApiException exception) {
            // Auth-token errors leave the message retryable and notify the auth handler.
            // Archived-conversation and precondition failures do not touch the state, so it stays
            // SENDING. Every other ApiException makes it retryable.
            if (exception.errorCode == ErrorType.INVALID_AUTH_TOKEN || exception.errorCode == ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
                markUnsentRetryable();
                context.getAuthHandler().handleError(syncable, exception.errorCode);
            } else if (exception.errorCode != ErrorType.CONVERSATION_ARCHIVED && exception.errorCode != ErrorType.USER_PRE_CONDITION_FAILED) {
                markUnsentRetryable();
            }
            // All errors, including the ParseException below, leave through ApiException.wrap
            // instead of being rethrown as is.
            throw ApiException.wrap(exception);
        } catch (ParseException exception) {
            markUnsentRetryable();
            throw ApiException.wrap(exception);
        }
    }

    /**
     * Listeners are notified only when the state actually changes. Setting the same value twice
     * triggers one notification.
     */
    public void setSendState(SendState newSendState) {
        SendState oldSendState = sendState;
        sendState = newSendState;
        if (oldSendState != sendState) {
            notifyChanged();
        }
    }

    /**
     * Takes effect only while the message has no server id. A message that already has an id keeps
     * its state.
     */
    public final void markUnsentRetryable() {
        if (StringUtils.isEmpty(id)) {
            setSendState(SendState.UNSENT_RETRYABLE);
        }
    }

    /**
     * Example: with no id and state SENDING, nothing changes. With no id and state SENT, retryable
     * false gives UNSENT_NOT_RETRYABLE. Any message with an id becomes SENT whatever retryable
     * says.
     */
    public void setUnsent(boolean retryable) {
        if (StringUtils.isEmpty(id)) {
            if (sendState == SendState.SENDING) {
                return;
            }

            if (retryable) {
                setSendState(SendState.UNSENT_RETRYABLE);
            } else {
                setSendState(SendState.UNSENT_NOT_RETRYABLE);
            }
        } else {
            setSendState(SendState.SENT);
        }
    }

    /**
     * Subclasses override this hook and getRefers to change the type and refers fields that send
     * posts.
     */
    public String getType() {
        return "txt";
    }

    public String getRefers() {
        return "";
    }
}
