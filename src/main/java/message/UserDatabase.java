package message;

/**
 * User settings from the server.
 */
public class UserDatabase {
}
