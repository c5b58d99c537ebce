package app.net;

import errors.ApiException;
import errors.ErrorType;
import request.Response;
import request.Session;

/**
 * Sends the request again, a few times, when it failed on the network.
 */
public class RetryingRequest implements Interceptor {
    public final Interceptor next;

    public RetryingRequest(Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(Session session) {
        // attempt counts from 1, so the request is sent at most three times.
        for (int attempt = 1; ; attempt++) {
            try {
                return next.intercept(session);
            } catch (ApiException e) {
                // Only NETWORK_FAILURE is retried. Any other error, or the third failure, is
                // rethrown at once.
                if (e.errorCode != ErrorType.NETWORK_FAILURE || attempt >= 3) {
                    throw e;
                }
            }
        }
    }
}
