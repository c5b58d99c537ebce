/*
 * Runs the rest of the chain, then throws CSAT_EXPIRED when a 410 response's error text, as read
 * by the ResponseParser from the platform services, is exactly "csat timer expired". The match is
 * case-sensitive, and a 410 with any other text is returned unchanged.
 */
package app.net;

import app.platform.PlatformServices;
import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.ResponseParser;
import request.Session;

public class CsatExpiredInterceptor implements Interceptor {
    public final Interceptor next;
    public final ResponseParser parser;

    public CsatExpiredInterceptor(final Interceptor next, final PlatformServices services) {
        this.next = next;
        this.parser = services.createResponseParser();
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        throwCsatExpiredIfNecessary(response);
        return response;
    }

    private void throwCsatExpiredIfNecessary(final Response response) {
        // The status test comes first, so the body is parsed only for 410 responses.
        if (response.code == HttpStatus.GONE && "csat timer expired".equals(parser.parseErrorText(response.body))) {
            throw ApiException.create(null /* throwable */, ErrorType.CSAT_EXPIRED);
        }
    }
}
