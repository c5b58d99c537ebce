/*
 * Decorates an Apache HttpClient ResponseHandler. When a response arrives, it records the
 * completion time and status code, plus payload size and content type when they are known, into a
 * builder supplied by the caller. It then builds the metric and only afterwards lets the wrapped
 * handler produce the result. The caller owns the Timer and the builder, so any request-side
 * fields need to be set before handleResponse calls build.
 */
package network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Collects performance data about an HTTP request and response.
 */
public class TracingResponseHandler<T> implements ResponseHandler<T> {

  public final NetworkRequestMetricBuilder metrics;
  public final Timer timer;
  public final ResponseHandler<? extends T> delegate;

  public TracingResponseHandler(ResponseHandler<? extends T> delegate, Timer timer,
                         NetworkRequestMetricBuilder metrics) {
    this.delegate = delegate;
    this.timer = timer;
    this.metrics = metrics;
  }

  @Override
  public T handleResponse(HttpResponse httpResponse) throws IOException {
    // The duration is taken before any headers are read, so it reflects when the response arrived.
    metrics.setTimeToResponseCompletedMicros(timer.getDurationMicros());
    metrics.setHttpResponseCode(
            httpResponse.getStatusLine().getStatusCode());

    // Size and content type are passed on only when NetworkRequestMetricBuilderUtil yields a non-null value; otherwise they
    // stay unset.
    Long responsePayloadSize = NetworkRequestMetricBuilderUtil.getApacheHttpResponseContentLength(httpResponse);
    if (responsePayloadSize != null) {
      metrics.setResponsePayloadBytes(responsePayloadSize);
    }

    String responseContentType = NetworkRequestMetricBuilderUtil.getApacheHttpResponseContentType(httpResponse);
    if (responseContentType != null) {
      metrics.setResponseContentType(responseContentType);
    }

    // Building happens before the delegate runs, so the metric is recorded even if the delegate
    // throws.
    metrics.build();

    return delegate.handleResponse(httpResponse);
  }
}
