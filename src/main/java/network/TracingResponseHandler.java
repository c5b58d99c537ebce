package network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Collects performance data about an HTTP request and response.
 */
public class TracingResponseHandler<T> implements ResponseHandler<T> {

  public final la.b_2 metrics;
  public final ra.g_2 timer;
  public final ResponseHandler<? extends T> delegate;

  public TracingResponseHandler(ResponseHandler<? extends T> delegate, ra.g_2 timer,
                         la.b_2 metrics) {
    this.delegate = delegate;
    this.timer = timer;
    this.metrics = metrics;
  }

  @Override
  public T handleResponse(HttpResponse httpResponse) throws IOException {
    // All metrics calls run before the delegate, so they are made even if the delegate throws or
    // reads the response.
    metrics.z(timer.b());
    metrics.m(
            httpResponse.getStatusLine().getStatusCode());

    // Size and content type are passed on only when j_2 yields a non-null value; otherwise they
    // stay unset.
    Long responsePayloadSize = j_2.a(httpResponse);
    if (responsePayloadSize != null) {
      metrics.x(responsePayloadSize);
    }

    String responseContentType = j_2.b(httpResponse);
    if (responseContentType != null) {
      metrics.v(responseContentType);
    }

    metrics.b();

    return delegate.handleResponse(httpResponse);
  }
}
