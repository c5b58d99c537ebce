package replybox;

/**
 * What the conversation screen's reply box asks for.
 */
public class ReplyBoxState {
}
