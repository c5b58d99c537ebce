package request;

import java.util.Map;
import java.util.UUID;

/**
 * Holds a request's parameters, its extra headers and its request id, which starts out as a
 * fresh random UUID.
 */
public class Session {
    public final Map<String, String> params;
    public String requestId;
    public Map<String, String> headers;

    public Session(Map<String, String> params) {
        this.params = params;
        this.requestId = UUID.randomUUID().toString();
    }

    /**
     * The copy shares the parameter and header maps but always gets a new request id.
     */
    public Session(Session session) {
        this.params = session.params;
        this.requestId = UUID.randomUUID().toString();
        this.headers = session.headers;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getRequestId() { return this.requestId; }

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
