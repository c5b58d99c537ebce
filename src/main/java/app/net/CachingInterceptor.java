package app.net;

import app.platform.PlatformServices;
import util.StringUtils;
import policy.StatusPolicy;
import request.SessionConfigStore;
import request.Response;
import request.Session;

/**
 * Reuses the request id stored under namespace:key, and drops it when the response is null or the
 * policy marks its status as invalidating.
 */
public class CachingInterceptor implements Interceptor {

    public Interceptor next;
    public StatusPolicy statusPolicy;
    public SessionConfigStore store;
    public String namespace;
    public String key;

    public CachingInterceptor(final Interceptor next, final PlatformServices services, final StatusPolicy statusPolicy, final String namespace, final String key) {
        this.next = next;
        this.statusPolicy = statusPolicy;
        this.store = services.getSessionConfig();
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public Response intercept(final Session session) {
        final String sid = store.getValue(namespace, key);
        if (StringUtils.isEmpty(sid)) {
            // On first use the current request id is stored, so later requests reuse it.
            store.putValue(namespace, key, session.getRequestId());
        } else {
            session.setRequestId(sid);
        }

        final Response response = next.intercept(session);
        if (response == null || statusPolicy.isInvalidating(response.code)) {
            // Clear cached request ID for this namespace:key
            store.remove(namespace, key);
            // The id is read after the call, so if next replaced it, the replacement key is the
            // one removed.
            store.removeRequestId(session.getRequestId());
        }

        return response;
    }

}
