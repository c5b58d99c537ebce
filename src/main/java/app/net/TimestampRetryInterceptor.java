/*
 * Sends the session down the chain and, on a 422, reads the HS-UEpoch header, stores its parsed
 * offset with setServerTimeOffset and resends a new Session built from the current one, recursing
 * with one fewer retry. That setter's value is the one RequestParams.timestamp reads back through
 * getServerTimeOffset.
 */
package app.net;

import app.platform.PlatformServices;
import errors.ApiException;
import errors.ErrorType;
import request.Header;
import request.KeyValueStore;
import request.Response;
import request.Session;
import datetime.DateFormatter;

import java.util.List;

// If there is a timestamp error (422), will parse out the timestamp header and correct the
// client's timestamp offset. It will then re-try the request, up to 3 times.

public class TimestampRetryInterceptor implements Interceptor {

    public final Interceptor next;
    public final KeyValueStore store;

    public TimestampRetryInterceptor(final Interceptor next, final PlatformServices services) {
        this.next = next;
        this.store = services.getSessionConfig();
    }

    @Override
    public Response intercept(final Session session) {
        // 3 allows up to four sends: the first plus three retries; a fourth 422 throws
        // TIMESTAMP_CORRECTION_RETRIES_EXHAUSTED.
        return retryOnClockSkew(session, 3);
    }

    public final String findHeaderValue(final List<Header> headers, final String name) {
        for (final Header header : headers) {
            // Names match case-sensitively, so a header sent as "hs-uepoch" is not found.
            if (header.name != null && header.name.equals(name)) {
                return header.value;
            }
        }
        return null;
    }

    public final Response retryOnClockSkew(final Session session, int maxRetries) {
        final Response response = next.intercept(session);
        if (response.code == HttpStatus.UNPROCESSABLE_ENTITY) {
            if (maxRetries == 0) {
                throw ApiException.create(null, ErrorType.TIMESTAMP_CORRECTION_RETRIES_EXHAUSTED);
            } else {
                maxRetries -= 1;
                final String uepoch = findHeaderValue(response.headers, "HS-UEpoch");
                // Without the header the stored offset stays as it is, and the request is still
                // resent.
                if (uepoch != null) {
                    store.setServerTimeOffset(DateFormatter.parseEpochOffset(uepoch));
                }
                return retryOnClockSkew(new Session(session), maxRetries);
            }
        }
        return response;
    }

}
