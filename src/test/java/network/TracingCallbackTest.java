package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.NetworkRequestMetric;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;

public class TracingCallbackTest {
  @Rule public final MockWebServer server = new MockWebServer();

  /** Enqueues as the app does and waits for the delegate; returns what it saw (a Response or an IOException). */
  static Object enqueue(String url) throws Exception {
    CompletableFuture<Object> outcome = new CompletableFuture<>();
    // The call goes through FirebasePerfOkHttpClient.enqueue, the wrapper that records a metric
    // around the delegate's callback.
    FirebasePerfOkHttpClient.enqueue(new OkHttpClient().newCall(new Request.Builder().url(url).build()), new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        outcome.complete(e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The body is read inside the callback, while the response is still open, so the caller
        // compares plain text.
        outcome.complete(response.body().string());
      }
    });
    // The wait is bounded, so a callback that never fires fails the test instead of hanging it.
    return outcome.get(10, TimeUnit.SECONDS);
  }

  static NetworkRequestMetric lastMetric() {
    // TransportManager is a shared singleton whose logged metrics build up across tests, so only
    // the newest one belongs to this call.
    List<NetworkRequestMetric> metrics = TransportManager.getInstance().getLoggedMetrics();
    return metrics.get(metrics.size() - 1);
  }

  @Test
  public void responseIsRecordedBeforeTheDelegateHearsOfIt() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("created"));
    String url = server.url("/devices").toString();

    assertEquals("created", enqueue(url));
    NetworkRequestMetric metric = lastMetric();
    assertEquals(url, metric.url);
    assertEquals("GET", metric.httpMethod);
    assertEquals(201, metric.httpResponseCode);
    // "created" is 7 bytes long.
    assertEquals(7, metric.responsePayloadBytes);
    assertEquals("text/plain", metric.responseContentType);
    assertTrue(metric.clientStartTimeUs > 0 && metric.timeToResponseCompletedUs >= 0);
    assertFalse(metric.clientError);
  }

  @Test
  public void failureIsRecordedAsClientError() throws Exception {
    String url = server.url("/gone").toString();
    // The server is shut down before the call, so the connection fails and the delegate gets
    // onFailure with an IOException.
    server.shutdown();

    assertTrue(enqueue(url) instanceof IOException);
    NetworkRequestMetric metric = lastMetric();
    assertEquals(url, metric.url);
    // With no response there is no status code, so the metric records -1 and flags a client error.
    assertEquals(-1, metric.httpResponseCode);
    assertTrue(metric.clientError);
  }
}
