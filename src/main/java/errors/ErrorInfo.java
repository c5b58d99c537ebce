package errors;

/**
 * An error as a screen shows it: what went wrong and the text to show.
 */
public class ErrorInfo {
    public final ErrorType type;
    public final String message;

    /**
     * Both fields are fixed at construction.
     */
    public ErrorInfo(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }
}
