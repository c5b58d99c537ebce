package store;

/**
 * File settings from the server.
 */
public class FileStore {
}
