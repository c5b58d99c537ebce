package task;

import session.SessionStatus;

/**
 * A stored SDK session and its upload state.
 */
public class SessionRecord {
    /**
     * Both fields are final; a changed status needs a new record.
     */
    public final long id;
    public final SessionStatus status;

    public SessionRecord(long id, SessionStatus status) {
        this.id = id;
        this.status = status;
    }
}
