package session;

/**
 * Gives the identifier of the current user.
 */
public interface UserIdentifierSource {
    String getUserIdentifier();
}
