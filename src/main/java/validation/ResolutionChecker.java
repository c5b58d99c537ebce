package validation;

import status.ConversationStatus;

public class ResolutionChecker {
    /**
     * True while the conversation is open: the user and the agent are still talking.
     */
    public static boolean isOpen(ConversationStatus status) {
        // Null and every other status, resolution requested among them, give false.
        return status == ConversationStatus.NEW || status == ConversationStatus.WAITING_FOR_AGENT;
    }
}
