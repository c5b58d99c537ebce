/*
 * Implements TraceRepository over TraceDatabase. Methods that take a session id or a Syncable turn
 * null arguments into null or false results without a database call. The parameterless methods
 * forward directly.
 */
package session;

import java.util.List;

import task.Syncable;

public class SessionDataAdapter implements TraceRepository {
    public final TraceDatabase database;

    public SessionDataAdapter(TraceDatabase database) {
        this.database = database;
    }

    @Override
    public void clearAll() {
        database.clearTraces();
    }

    @Override
    public boolean hasSession(Long sessionId) {
        // A session counts only if its trace exists and hasTraceData also holds; a null from
        // getTrace short-circuits the second query.
        return sessionId != null && database.getTrace(sessionId) != null && database.hasTraceData(sessionId);
    }

    @Override
    public Syncable addTrace(Syncable session) {
        // Returns whatever insertTrace returns, not the argument itself.
        return session == null ? null : database.insertTrace(session);
    }

    @Override
    public Syncable getCurrentTrace() {
        return database.getCurrentTrace();
    }

    @Override
    public boolean removeTrace(Long sessionId) {
        return sessionId != null && database.removeTrace(sessionId);
    }

    @Override
    public boolean saveTrace(Syncable session) {
        return session != null && database.saveTrace(session);
    }

    @Override
    public Syncable getLastTrace() {
        return database.getLastTrace();
    }

    @Override
    public List<Syncable> getAllTraces() {
        return database.getAllTraces();
    }

    @Override
    public Syncable findTrace(String sessionId, String profileId) {
        // Either id alone may be null; the lookup is skipped only when both are null.
        if (sessionId == null && profileId == null) return null;
        return database.findTrace(sessionId, profileId);
    }
}
