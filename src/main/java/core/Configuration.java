package core;

/**
 * The SDK core's static configuration.
 */
public class Configuration {
}
