/*
 * Fields the GET, POST, PUT and payload requests pass up: method, URL, header list and timeout in
 * milliseconds, all fixed at construction.
 */
package request;

import java.util.List;

public class Request {
    public final HttpMethod method;
    public final String url;
    public final List<Header> headers;
    public final int timeoutMillis;

    public Request(HttpMethod method, String url, List<Header> headers, int timeoutMillis) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.timeoutMillis = timeoutMillis;
    }
}
