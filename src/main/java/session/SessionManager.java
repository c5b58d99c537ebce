package session;

/**
 * The SDK's app sessions.
 */
public class SessionManager {
}
