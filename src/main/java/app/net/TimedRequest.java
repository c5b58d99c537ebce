package app.net;

import android.os.SystemClock;

import request.Response;
import request.Session;
import util.Logger;

/**
 * Logs how long the request took.
 */
public class TimedRequest implements Interceptor {
    public final Interceptor next;

    public TimedRequest(Interceptor next) {
        this.next = next;
    }

    @Override
    public Response intercept(Session session) {
        // elapsedRealtime is monotonic, so a wall-clock change cannot skew the time. A request
        // that throws is not logged.
        long start = SystemClock.elapsedRealtime();
        Response response = next.intercept(session);
        Logger.debug("Helpshift_Network", "Request took " + (SystemClock.elapsedRealtime() - start) + " ms");
        return response;
    }
}
