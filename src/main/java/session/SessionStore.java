/*
 * Declares listing session records, checking whether a session id is stored, and changing its
 * status.
 */
package session;

import java.util.List;

import task.SessionRecord;

public interface SessionStore {
    List<SessionRecord> getSessions();

    boolean isStored(Long sessionId);

    boolean updateStatus(Long sessionId, SessionStatus status);
}
