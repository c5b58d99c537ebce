package delta;

/**
 * The changes to apply to one stored conversation.
 */
public class ThreadDelta {
}
