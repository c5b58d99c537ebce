package message;

/**
 * Conversation history settings from the server.
 */
public class HistoryStore {
}
