package errors;

/**
 * Unchecked failure of an SDK request, carrying its ErrorType.
 */
public class ApiException extends RuntimeException {
    public final ErrorType errorCode;

    public ApiException(Throwable cause, ErrorType errorCode) {
        // With no cause, the message is the type's name, so errorCode must then be non-null.
        super(cause != null ? cause.getMessage() : errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    public static ApiException create(Throwable cause, ErrorType errorCode) {
        return new ApiException(cause, errorCode);
    }

    public static ApiException wrap(Exception e) {
        if (e instanceof ApiException) {
            // Kept as it is, so its own type survives; any other exception becomes GENERIC.
            return (ApiException) e;
        }
        return new ApiException(e, ErrorType.GENERIC);
    }

    /** The server status code the error was raised for, or 0. */
    public int getCode() {
        return errorCode.serverStatusCode;
    }

    public String getDetails() {
        return getMessage();
    }
}
