/*
 * Lets the wrapped interceptor run, then raises CONTENT_UNCHANGED for a 304, so callers see an
 * unchanged resource as an exception instead of receiving the response.
 */
package app.net;

import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

public class ContentUnchangedInterceptor implements Interceptor {
    public final Interceptor next;

    public ContentUnchangedInterceptor(final Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(Session session) {
        final Response response = next.intercept(session);
        throwContentUnchangedIfNecessary(response);
        return response;
    }

    private void throwContentUnchangedIfNecessary(final Response response) {
        // Only 304 is matched; every other 3xx status passes through as an ordinary response.
        if (response.code == HttpStatus.NOT_MODIFIED) {
            throw ApiException.create(null /* throwable */, ErrorType.CONTENT_UNCHANGED);
        }
    }
}
