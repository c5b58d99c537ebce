// Stand-in for Firebase Performance's NetworkRequestMetricBuilderUtil (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class NetworkRequestMetricBuilderUtil {
  private NetworkRequestMetricBuilderUtil() {}

  /** A request that ended without a response code is sent as a client error. */
  public static void logError(NetworkRequestMetricBuilder builder) {
    if (!builder.hasHttpResponseCode()) {
      builder.setNetworkClientErrorReason();
    }
    builder.build();
  }

  public static Long getApacheHttpResponseContentLength(HttpResponse response) {
    Header header = response.getFirstHeader("content-length");
    if (header == null) {
      return null;
    }
    try {
      return Long.parseLong(header.getValue());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static String getApacheHttpResponseContentType(HttpResponse response) {
    Header header = response.getFirstHeader("content-type");
    return header == null ? null : header.getValue();
  }
}
