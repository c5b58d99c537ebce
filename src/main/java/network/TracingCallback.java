/*
 * Wraps an OkHttp Callback so that each asynchronous call's outcome is recorded as a network
 * metric before the wrapped callback runs. The constructor takes a start time and a running Timer
 * and creates one metric builder. onFailure fills in the URL, method and timings itself and logs
 * an error. onResponse measures the elapsed time and hands the response to
 * FirebasePerfOkHttpClient.sendNetworkMetric.
 */
package network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Collects performance data about an HTTP request and response.
 */
public class TracingCallback implements Callback {

  public final Callback delegate;
  public final NetworkRequestMetricBuilder metrics;
  public final Timer timer;
  public final long startTime;

  public TracingCallback(Callback delegate, TransportManager transportManager,
                  Timer timer, long startTime) {
    this.delegate = delegate;
    // Metrics are built at construction, before any callback runs.
    this.metrics = NetworkRequestMetricBuilder.builder(transportManager);
    this.startTime = startTime;
    this.timer = timer;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    Request request = call.request();
    if (request != null) {
      HttpUrl url = request.url();
      if (url != null) {
        metrics.setUrl(url.url().toString());
      }
      if (request.method() != null) {
        metrics.setHttpMethod(request.method());
      }
    }
    // Both values are in microseconds; the elapsed time is read from the timer when the failure is
    // reported.
    metrics.setRequestStartTimeMicros(startTime);
    metrics.setTimeToResponseCompletedMicros(timer.getDurationMicros());
    NetworkRequestMetricBuilderUtil.logError(metrics);
    delegate.onFailure(call, e);
  }

  @Override
  public void onResponse(Call call, Response response) throws IOException {
    // Elapsed time is read before sendNetworkMetric, so the metric work itself is not counted in
    // the duration.
    long timeElapsed = timer.getDurationMicros();
    FirebasePerfOkHttpClient.sendNetworkMetric(response, metrics, startTime, timeElapsed);
    delegate.onResponse(call, response);
  }
}
