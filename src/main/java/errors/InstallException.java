package errors;

/**
 * Raised when the SDK cannot be installed.
 */
public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
