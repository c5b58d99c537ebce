package errors;

/**
 * Thrown by the support SDK's start when its install credentials are not valid.
 */
public class InstallException extends Exception {
    /**
     * Checked, so callers of the start must handle invalid credentials.
     */
    public InstallException(String message) {
        super(message);
    }
}
