package app.adapter;

import com.google.gson.JsonParseException;

/**
 * Unchecked in the same way as JsonParseException, carrying either a message, a cause, or both.
 */
public final class AdapterException extends JsonParseException {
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
