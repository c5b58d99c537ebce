// Stand-in for Firebase Performance's NetworkRequestMetricBuilder (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.NetworkRequestMetric;

/** Collects one request's values; build() hands the metric to the transport. */
public final class NetworkRequestMetricBuilder {
  private final TransportManager transportManager;
  private String url;
  private String httpMethod;
  private long requestStartTimeMicros = -1;
  private long timeToResponseCompletedMicros = -1;
  private int httpResponseCode = -1;
  private long responsePayloadBytes = -1;
  private String responseContentType;
  private boolean clientError;

  private NetworkRequestMetricBuilder(TransportManager transportManager) {
    this.transportManager = transportManager;
  }

  public static NetworkRequestMetricBuilder builder(TransportManager transportManager) {
    return new NetworkRequestMetricBuilder(transportManager);
  }

  public NetworkRequestMetricBuilder setUrl(String url) {
    this.url = url;
    return this;
  }

  public NetworkRequestMetricBuilder setHttpMethod(String method) {
    this.httpMethod = method;
    return this;
  }

  public NetworkRequestMetricBuilder setRequestStartTimeMicros(long time) {
    this.requestStartTimeMicros = time;
    return this;
  }

  public NetworkRequestMetricBuilder setTimeToResponseCompletedMicros(long time) {
    this.timeToResponseCompletedMicros = time;
    return this;
  }

  public NetworkRequestMetricBuilder setHttpResponseCode(int code) {
    this.httpResponseCode = code;
    return this;
  }

  public boolean hasHttpResponseCode() {
    return httpResponseCode != -1;
  }

  public NetworkRequestMetricBuilder setResponsePayloadBytes(long bytes) {
    this.responsePayloadBytes = bytes;
    return this;
  }

  public NetworkRequestMetricBuilder setResponseContentType(String contentType) {
    this.responseContentType = contentType;
    return this;
  }

  public NetworkRequestMetricBuilder setNetworkClientErrorReason() {
    this.clientError = true;
    return this;
  }

  public NetworkRequestMetric build() {
    NetworkRequestMetric metric = new NetworkRequestMetric(url, httpMethod, requestStartTimeMicros,
        timeToResponseCompletedMicros, httpResponseCode, responsePayloadBytes, responseContentType,
        clientError);
    transportManager.log(metric);
    return metric;
  }
}
