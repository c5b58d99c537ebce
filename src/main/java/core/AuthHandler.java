package core;

import app.platform.PlatformServices;
import errors.ErrorCode;
import errors.ErrorType;
import task.Syncable;
import util.Logger;

/**
 * Handles a request the server refused for the user's auth token: the token is dropped, so the
 * user has to be logged in again.
 */
public class AuthHandler {
    public final PlatformServices platform;

    public AuthHandler(PlatformServices platform) {
        this.platform = platform;
    }

    public void handleError(Syncable user, ErrorCode code) {
        // Every other error code is ignored here.
        if (code != ErrorType.INVALID_AUTH_TOKEN && code != ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
            return;
        }
        Logger.debug("Helpshift_Auth", "Auth token refused for user " + user.getId() + ": " + code);
        user.userAuthToken = null;
        // Saved so the cleared token is kept beyond this object.
        platform.getTraceRepository().saveTrace(user);
    }
}
