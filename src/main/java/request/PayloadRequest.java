/*
 * A request of any given method carrying a string payload and a parameter map, alongside the
 * shared URL, headers and timeout.
 */
package request;

import java.util.List;
import java.util.Map;

public class PayloadRequest extends Request{
    public final Map<String, String> params;
    public final String payload;

    public PayloadRequest(HttpMethod method, String url, Map<String, String> params, String payload, List<Header> headers, int timeoutMillis) {
        super(method, url, headers, timeoutMillis);
        this.params = params;
        this.payload = payload;
    }
}
