package storage;

/**
 * The SDK core's preferences.
 */
public class Preferences {
}
