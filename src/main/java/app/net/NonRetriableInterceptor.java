/*
 * Wraps the next interceptor and checks each response status against
 * HttpStatus.NON_RETRIABLE_CODES. A match is thrown with the status recorded on the error type,
 * and anything else is returned.
 */
package app.net;

import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

// If there is a non-retriable status code, this interceptor will translate that
// into an ApiException with the NON_RETRIABLE error type
public class NonRetriableInterceptor implements Interceptor {

    public final Interceptor next;

    public NonRetriableInterceptor(final Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        throwNonRetriableIfNecessary(response);
        return response;
    }

    private void throwNonRetriableIfNecessary(final Response response) {
        final int statusCode = response.code;
        if (isNonRetriable(statusCode)) {
            final ErrorType errorType = ErrorType.NON_RETRIABLE;
            // Setting the status first lets the thrown error type carry which code failed, e.g.
            // 404.
            errorType.serverStatusCode = statusCode;
            throw ApiException.create(null, errorType);
        }
    }

    public final boolean isNonRetriable(final int statusCode) {
        // contains boxes the int and matches the Integer entries by value; 422 or 500 give false.
        return HttpStatus.NON_RETRIABLE_CODES.contains(statusCode);
    }

}
