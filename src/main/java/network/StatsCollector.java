package network;

/**
 * Collects the SDK's usage counters.
 */
public interface StatsCollector {
}
