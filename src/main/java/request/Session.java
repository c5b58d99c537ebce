package request;

import java.util.Map;
import java.util.UUID;

/**
 * Holds headers, cookies and a session id, which starts out as a fresh random UUID.
 */
public class Session {
    public final Map<String, String> headers;
    public String sessionId;
    public Map<String, String> cookies;

    public Session(Map<String, String> headers) {
        this.headers = headers;
        this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * The copy shares the header and cookie maps but always gets a new session id.
     */
    public Session(Session session) {
        this.headers = session.headers;
        this.sessionId = UUID.randomUUID().toString();
        this.cookies = session.cookies;
    }

    /**
     * Returns the cookies map, not the headers field.
     */
    public Map<String, String> getHeaders() {
        return this.cookies;
    }

    public String getSessionId() { return this.sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }
}
