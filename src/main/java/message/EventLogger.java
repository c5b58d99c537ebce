package message;

/**
 * Event logging settings from the server.
 */
public class EventLogger {
}
