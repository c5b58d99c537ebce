// Stand-in for Firebase Performance's NetworkRequestMetric (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.v1;

/** One finished network request as sent to the transport; unset numbers are -1, unset strings null. */
public final class NetworkRequestMetric {
  public final String url;
  public final String httpMethod;
  public final long clientStartTimeUs;
  public final long timeToResponseCompletedUs;
  public final int httpResponseCode;
  public final long responsePayloadBytes;
  public final String responseContentType;
  public final boolean clientError;

  public NetworkRequestMetric(String url, String httpMethod, long clientStartTimeUs,
      long timeToResponseCompletedUs, int httpResponseCode, long responsePayloadBytes,
      String responseContentType, boolean clientError) {
    this.url = url;
    this.httpMethod = httpMethod;
    this.clientStartTimeUs = clientStartTimeUs;
    this.timeToResponseCompletedUs = timeToResponseCompletedUs;
    this.httpResponseCode = httpResponseCode;
    this.responsePayloadBytes = responsePayloadBytes;
    this.responseContentType = responseContentType;
    this.clientError = clientError;
  }
}
