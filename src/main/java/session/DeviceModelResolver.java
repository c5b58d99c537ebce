package session;

/**
 * Gives the identifier of the current user.
 */
public interface DeviceModelResolver {
    String getUserIdentifier();
}
