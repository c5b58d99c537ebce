package app.adapter;

/**
 * Unchecked in the same way as CodecException, carrying either a message, a cause, or both.
 */
public final class AdapterException extends CodecException {
    public AdapterException(String msg) {
        super(msg);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdapterException(Throwable cause) {
        super(cause);
    }
}
