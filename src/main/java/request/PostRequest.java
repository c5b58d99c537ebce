/*
 * A POST request that adds a string body to the shared URL, headers and timeout.
 */
package request;

import java.util.List;

public class PostRequest extends Request {
    public final String body;

    public PostRequest(String url, String body, List<Header> headers, int timeoutMillis) {
        super(HttpMethod.POST, url, headers, timeoutMillis);
        this.body = body;
    }
}
