package status;

/**
 * Where a conversation stands: open (NEW, WAITING_FOR_AGENT), the resolution question and its
 * answers, or closed in one of several ways.
 */
public enum ConversationStatus {
    NEW,
    WAITING_FOR_AGENT,
    RESOLUTION_REQUESTED,
    RESOLUTION_ACCEPTED,
    RESOLUTION_REJECTED,
    RESOLUTION_EXPIRED,
    REJECTED,
    ARCHIVED,
    AUTHOR_MISMATCH,
    COMPLETED_ISSUE_CREATED
}
