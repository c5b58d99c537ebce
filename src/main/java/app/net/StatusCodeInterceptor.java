package app.net;

import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

// If there is a status code out of the range of [200, 300), this interceptor will translate that
// into an ApiException
public class StatusCodeInterceptor implements Interceptor {

    public final Interceptor next;

    public StatusCodeInterceptor(final Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        throwApiExceptionIfNecessary(response);
        return response;
    }

    /**
     * Any status outside 2xx, including 304, throws here unless an earlier interceptor handled it.
     */
    private void throwApiExceptionIfNecessary(final Response response) {
        final int statusCode = response.code;
        if (statusCode < 200 || statusCode >= 300) {
            final ErrorType errorType = ErrorType.UNHANDLED_STATUS_CODE;
            errorType.serverStatusCode = statusCode;
            throw ApiException.create(null, errorType);
        }
    }

}
