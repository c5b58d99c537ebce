/*
 * Implements SessionStore over TraceDatabase, forwarding each call and returning false for null
 * ids or statuses without a database call.
 */
package session;

import java.util.List;

import task.SessionRecord;

public class SessionStoreAdapter implements SessionStore {
    public final TraceDatabase database;

    public SessionStoreAdapter(TraceDatabase database) {
        this.database = database;
    }

    @Override
    public List<SessionRecord> getSessions() {
        // Forwards directly with no argument checks, returning the database's list.
        return database.getSessionRecords();
    }

    @Override
    public boolean isStored(Long id) {
        return id != null && database.isSessionStored(id);
    }

    @Override
    public boolean updateStatus(Long id, SessionStatus status) {
        return id != null && status != null && database.updateSessionStatus(id, status);
    }
}
