package app.net;

import app.platform.PlatformServices;
import request.Header;
import request.KeyValueStore;
import request.Response;
import request.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Sets the etag header from a previous response, if one is available
// It then saves the etag header from a successful response; it can be re-used on subsequent requests
public class ETagCacheInterceptor implements Interceptor {
    public final Interceptor next;
    public final KeyValueStore store;          // Used to cache etag header value
    public final String key;                   // The key under which the etag is cached

    public ETagCacheInterceptor(final Interceptor next, final PlatformServices services, final String key) {
        this.next = next;
        this.store = services.getSessionConfig();
        this.key = key;
    }

    @Override
    public Response intercept(final Session session) {
        setHeaderIfAvailable(session);

        final Response response = next.intercept(session);

        saveHeaderIfAvailable(response);

        return response;
    }

    // Will set the If-None-Match header on the request with the etag header that was found
    private void setHeaderIfAvailable(final Session session) {
        final String etag;
        // Nothing is sent when no etag has been stored yet, so the first request is always
        // unconditional.
        if ((etag = store.getValue(key)) != null) {
            Map<String, String> headers;
            if ((headers = session.getHeaders()) == null) {
                headers = new HashMap<>();
            }

            headers.put("If-None-Match", etag);
            // The map is written back to the session, so a freshly created map still reaches the
            // request.
            session.setHeaders(headers);
        }
    }

    // Will save the etag value from the response for the next request
    private void saveHeaderIfAvailable(final Response response) {
        // Only 2xx responses update the cache; a 304 or an error keeps the previously stored etag.
        if (response.code < 200 || response.code >= 300) {
            return;
        }

        final String etag = findHeader(response.headers, "ETag");
        if (etag != null) {
            store.putValue(key, etag);
        }
    }

    /**
     * Case-insensitive match returning the first header found; returns null when it is absent. A
     * null header list throws.
     */
    public final String findHeader(final List<Header> headers, final String name) {
        String etag = null;
        for (final Header header : headers) {
            if (header.name != null && header.name.equalsIgnoreCase(name)) {
                etag = header.value;
                break;
            }
        }
        return etag;
    }
}
