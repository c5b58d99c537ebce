/*
 * A PUT request that adds a string body to the shared URL, headers and timeout.
 */
package request;

import java.util.List;

public class PutRequest extends Request {
    public final String body;

    public PutRequest(String url, String body, List<Header> headers, int timeoutMillis) {
        super(HttpMethod.PUT, url, headers, timeoutMillis);
        this.body = body;
    }
}
