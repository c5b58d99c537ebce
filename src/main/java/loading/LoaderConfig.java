package loading;

/**
 * Settings a loader is created with.
 */
public class LoaderConfig {
}
