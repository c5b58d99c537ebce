package store;

/**
 * The SDK configuration from the server.
 */
public class RemoteConfig {
}
