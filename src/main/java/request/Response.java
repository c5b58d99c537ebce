/*
 * An HTTP answer made of status code, body text and headers; the constructor's response argument
 * becomes body.
 */
package request;

import java.util.List;

public class Response {
    public final int code;
    public final String body;
    public final List<Header> headers;

    public Response(int code, String response, List<Header> headers) {
        this.code = code;
        this.body = response;
        this.headers = headers;
    }
}
