package persistence;

/**
 * Persistence settings from the server.
 */
public class Persistence {
}
