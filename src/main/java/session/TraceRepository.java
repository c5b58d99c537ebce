/*
 * Declares the trace operations that SessionDataAdapter provides: clearing, adding, saving,
 * removing and finding Syncable traces, plus fetching the current, last or all traces.
 */
package session;

import java.util.List;

import task.Syncable;

public interface TraceRepository {
    void clearAll();

    boolean hasSession(Long sessionId);

    Syncable addTrace(Syncable session);

    Syncable getCurrentTrace();

    boolean removeTrace(Long sessionId);

    boolean saveTrace(Syncable t);

    Syncable getLastTrace();

    List<Syncable> getAllTraces();

    Syncable findTrace(String sessionId, String profileId);
}
