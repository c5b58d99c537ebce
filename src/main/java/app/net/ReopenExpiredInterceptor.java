/*
 * Runs the rest of the chain, then throws CONVERSATION_REOPEN_EXPIRED when a 410 response's parsed
 * error text is exactly "resolution question timer expired". The match is case-sensitive, and
 * other 410s are returned unchanged.
 */
package app.net;

import app.platform.PlatformServices;
import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.ResponseParser;
import request.Session;

public class ReopenExpiredInterceptor implements Interceptor {
    public final Interceptor next;
    public final ResponseParser parser;

    public ReopenExpiredInterceptor(final Interceptor next, final PlatformServices services) {
        this.next = next;
        this.parser = services.createResponseParser();
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        throwReopenExpiredIfNecessary(response);
        return response;
    }

    private void throwReopenExpiredIfNecessary(final Response response) {
        // The && short-circuits, so the parser reads the body only for 410 responses.
        if (response.code == HttpStatus.GONE && "resolution question timer expired".equals(parser.parseErrorText(response.body))) {
            throw ApiException.create(null /* throwable */, ErrorType.CONVERSATION_REOPEN_EXPIRED);
        }
    }
}
