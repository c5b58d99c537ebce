// Stand-in for Firebase Performance's Timer (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.util;

import java.util.concurrent.TimeUnit;

/** Wall-clock start time plus a monotonic clock for the time elapsed since creation. */
public class Timer {
  private final long wallClockMicros;
  private final long highResTime;

  public Timer() {
    wallClockMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
    highResTime = System.nanoTime();
  }

  public long getMicros() {
    return wallClockMicros;
  }

  public long getDurationMicros() {
    return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - highResTime);
  }
}
