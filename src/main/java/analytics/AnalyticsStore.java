package analytics;

/**
 * Analytics settings from the server.
 */
public class AnalyticsStore {
}
