// Stand-in for Firebase Performance's TransportManager (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.transport;

import com.google.firebase.perf.v1.NetworkRequestMetric;

import java.util.ArrayList;
import java.util.List;

/** Keeps the most recent metrics in memory instead of sending them to Firebase. */
public class TransportManager {
  private static final int MAX_KEPT = 100;
  private static final TransportManager instance = new TransportManager();

  private final List<NetworkRequestMetric> metrics = new ArrayList<>();

  public static TransportManager getInstance() {
    return instance;
  }

  public synchronized void log(NetworkRequestMetric metric) {
    if (metrics.size() == MAX_KEPT) {
      metrics.remove(0);
    }
    metrics.add(metric);
  }

  public synchronized List<NetworkRequestMetric> getLoggedMetrics() {
    return new ArrayList<>(metrics);
  }
}
