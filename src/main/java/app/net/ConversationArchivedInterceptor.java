/*
 * Runs the rest of the chain, then throws CONVERSATION_ARCHIVED for any 410 response, whatever its
 * body says.
 */
package app.net;

import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

public class ConversationArchivedInterceptor implements Interceptor {
    public final Interceptor next;

    public ConversationArchivedInterceptor(final Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(final Session session) {
        final Response response = next.intercept(session);
        throwConversationArchivedIfNecessary(response);
        return response;
    }

    private void throwConversationArchivedIfNecessary(final Response response) {
        // Every other status, including other 4xx codes, is returned as is.
        if (response.code == HttpStatus.GONE) {
            throw ApiException.create(null /* throwable */, ErrorType.CONVERSATION_ARCHIVED);
        }
    }
}
