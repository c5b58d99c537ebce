/*
 * A GET request with URL, headers and timeout but no body.
 */
package request;

import java.util.List;

public class GetRequest extends Request{

    public GetRequest(String url, List<Header> headers, int timeoutMillis) {
        super(HttpMethod.GET, url, headers, timeoutMillis);
    }
}
