package errors;

/**
 * An SDK error kind as shown to the chat screens.
 */
public interface ErrorCode {
}
