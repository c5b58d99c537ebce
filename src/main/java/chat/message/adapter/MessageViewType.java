package chat.message.adapter;

/**
 * The row kinds of the conversation list; value is the RecyclerView view type.
 */
public enum MessageViewType {
    ADMIN_TEXT_MESSAGE(1),
    USER_TEXT_MESSAGE(2),
    USER_SCREENSHOT_ATTACHMENT(3),
    ADMIN_ATTACHMENT_IMAGE(4),
    ADMIN_ATTACHMENT_GENERIC(5),
    REQUESTED_APP_REVIEW(6),
    CONFIRMATION_REJECTED(7),
    ADMIN_REQUEST_ATTACHMENT(8),
    REQUEST_FOR_REOPEN(9),
    ADMIN_SUGGESTIONS_LIST(10),
    USER_SELECTABLE_OPTION(11),
    SYSTEM_DATE(12),
    SYSTEM_DIVIDER(13),
    SYSTEM_PUBLISH_ID(14),
    ADMIN_REDACTED_MESSAGE(15),
    USER_REDACTED_MESSAGE(16),
    SYSTEM_CONVERSATION_REDACTED_MESSAGE(17),
    USER_ATTACHMENT_GENERIC(18),
    ACTION_CARD_MESSAGE(19),
    USER_SMART_INTENT_MESSAGE(20),
    HISTORY_LOADING_VIEW(21),
    CONVERSATION_FOOTER(22),
    AGENT_TYPING_FOOTER(23);

    /**
     * Values are unique across constants; fromValue relies on that to return a single kind.
     */
    public final int value;

    MessageViewType(int value) {
        this.value = value;
    }

    /**
     * The kind with this view type, or null.
     */
    public static MessageViewType fromValue(int value) {
        // Linear scan over the 23 constants; an unknown value falls through to null, which callers
        // must check.
        for (MessageViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
