package rules;

import app.messaging.Conversation;
import app.platform.PlatformServices;
import app.store.MessageStore;
import chat.messages.Message;
import csat.CsatState;
import dates.DateFormatter;
import status.ConversationStatus;

import java.util.List;

/**
 * When a conversation's windows close: the resolution question and the satisfaction survey can
 * be answered until endTime, the deadline the server gives (epoch millis).
 */
public class ConversationRules {
    /**
     * Only a pending resolution request can expire.
     */
    public static boolean isResolutionExpired(PlatformServices platform, Conversation conversation) {
        return conversation.resolution == ConversationStatus.RESOLUTION_REQUESTED && isPastDeadline(platform, conversation);
    }

    public static boolean isCsatExpired(PlatformServices platform, Conversation conversation) {
        // Expires only when the survey is unanswered or answered but not synced, and the
        // conversation is resolved.
        return (conversation.state == CsatState.NONE || conversation.state == CsatState.SUBMITTED_NOT_SYNCED)
                && isResolvedState(conversation.resolution) && isPastDeadline(platform, conversation);
    }

    public static boolean isPastDeadline(PlatformServices platform, Conversation conversation) {
        // A null endTime never expires; equal to endTime is not yet past, since the check is
        // strictly greater.
        return conversation.endTime != null && DateFormatter.now(platform).second > conversation.endTime;
    }

    /**
     * The conversation is closed and can no longer be replied to.
     */
    public static boolean isResolvedState(ConversationStatus status) {
        return status == ConversationStatus.RESOLUTION_ACCEPTED || status == ConversationStatus.RESOLUTION_EXPIRED
                || status == ConversationStatus.REJECTED || status == ConversationStatus.ARCHIVED
                || status == ConversationStatus.AUTHOR_MISMATCH || status == ConversationStatus.COMPLETED_ISSUE_CREATED;
    }

    /**
     * Returns 0 when the store has no message list yet for the conversation.
     */
    public static int countMessages(MessageStore store, Long conversationId) {
        List<Message> messages = store.observeMessages(conversationId).getValue();
        return messages == null ? 0 : messages.size();
    }
}
