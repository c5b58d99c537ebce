package store;

/**
 * Local settings from the server.
 */
public class LocalStore {
}
