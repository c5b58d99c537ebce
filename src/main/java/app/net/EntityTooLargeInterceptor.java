package app.net;

import app.platform.PayloadBuilder;
import app.platform.PlatformServices;
import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

import java.util.HashMap;
import java.util.Map;

// If the payload entity is too large, this interceptor will strip the extra meta fields
// and attempt to re-submit the request.
public class EntityTooLargeInterceptor implements Interceptor {


    public final Interceptor next;
    public final PayloadBuilder payloadBuilder;

    public EntityTooLargeInterceptor(final Interceptor next, final PlatformServices services) {
        this.next = next;
        this.payloadBuilder = services.getPayloadBuilder();
    }

    @Override
    public Response intercept(final Session session) {
        return sendWithRetries(session, 1);
    }

    /**
     * A 413 triggers one resend with custom fields stripped; a second 413 throws.
     */
    public final Response sendWithRetries(final Session session, final int retriesLeft) {
        final Response response = next.intercept(session);
        final int statusCode = response.code;
        if (statusCode == HttpStatus.PAYLOAD_TOO_LARGE) {
            if (retriesLeft > 0) {
                // Copies the parameters so the caller's session map keeps the original fields.
                final Map<String, String> params = new HashMap<>(session.params);
                stripCustomFields(params);
                // The resend keeps the request id and extra headers.
                final Session retry = new Session(params);
                retry.setRequestId(session.getRequestId());
                retry.setHeaders(session.headers);
                return sendWithRetries(retry, retriesLeft - 1);
            } else {
                throw ApiException.create(null, ErrorType.ENTITY_TOO_LARGE_RETRIES_EXHAUSTED);
            }
        }
        return response;
    }

    public final void stripCustomFields(final Map<String, String> params) {
        String meta = params.get("meta");
        // Meta may be null when absent; removeJsonKey receives it as is.
        meta = payloadBuilder.removeJsonKey(meta, "custom_meta");
        params.put("meta", meta);
        params.remove("custom_fields");
    }

}
