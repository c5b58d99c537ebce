/*
 * Passes the session down the chain, then turns a 401 whose whole body reads "missing user auth
 * token" or "invalid user auth token" (any letter case) into an ApiException. Any other 401, or
 * one with an empty body, goes back to the caller unchanged.
 */
package app.net;

import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

public class AuthErrorInterceptor implements Interceptor {
    public final Interceptor next;

    public AuthErrorInterceptor(final Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        if (response.code == HttpStatus.UNAUTHORIZED && !StringUtils.isEmpty(response.body)) {
            if ("missing user auth token".equalsIgnoreCase(response.body)) {
                final ErrorType errorType = ErrorType.AUTH_TOKEN_NOT_PROVIDED;
                // The custom 441 (or 443 below) is stored on the error type before throwing, so
                // the exception reports which token problem occurred.
                errorType.serverStatusCode = HttpStatus.CUSTOM_441;
                throw ApiException.create(null /* throwable */, errorType);
            } else if ("invalid user auth token".equalsIgnoreCase(response.body)) {
                final ErrorType errorType = ErrorType.INVALID_AUTH_TOKEN;
                errorType.serverStatusCode = HttpStatus.CUSTOM_443;
                throw ApiException.create(null /* throwable */, errorType);
            }
        }
        return response;
    }
}
