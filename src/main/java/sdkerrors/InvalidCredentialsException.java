package sdkerrors;

import errors.InstallException;

/**
 * Raised by the SDK install when the api key, domain or app id is not valid.
 */
public class InvalidCredentialsException extends InstallException {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
