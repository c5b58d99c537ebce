package network;

import static org.junit.Assert.assertEquals;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.NetworkRequestMetric;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class TracingResponseHandlerTest {

  @Test
  public void metricIsSentThenTheDelegateHandlesTheResponse() throws Exception {
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
    // No body is attached, so the payload size of 12 can only come from this header.
    response.addHeader("Content-Length", "12");
    response.addHeader("Content-Type", "application/json");
    TransportManager transport = TransportManager.getInstance();

    // The delegate doubles the status code, 404 to 808, which shows that handleResponse returns
    // the delegate's own result.
    Integer handled = new TracingResponseHandler<>(r -> r.getStatusLine().getStatusCode() * 2, new Timer(),
        NetworkRequestMetricBuilder.builder(transport)).handleResponse(response);

    assertEquals(Integer.valueOf(808), handled);
    // The transport is a shared singleton, so this test's metric is the last one logged.
    List<NetworkRequestMetric> metrics = transport.getLoggedMetrics();
    NetworkRequestMetric metric = metrics.get(metrics.size() - 1);
    assertEquals(404, metric.httpResponseCode);
    assertEquals(12, metric.responsePayloadBytes);
    assertEquals("application/json", metric.responseContentType);
  }
}
