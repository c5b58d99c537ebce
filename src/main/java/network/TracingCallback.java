package network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import nm.b0_2;
import nm.d0_2;
import nm.v_2;

import qa.k_2;

/**
 * Collects performance data about an HTTP request and response.
 */
public class TracingCallback implements nm.f_2 {

  public final nm.f_2 delegate;
  public final la.b_2 metrics;
  public final ra.g_2 timer;
  public final long startTime;

  public TracingCallback(nm.f_2 delegate, k_2 request,
                  ra.g_2 timer, long startTime) {
    this.delegate = delegate;
    // Metrics are built from the request at construction, before any callback runs.
    this.metrics = la.b_2.c(request);
    this.startTime = startTime;
    this.timer = timer;
  }

  @Override
  public void a(nm.e_2 call, IOException e) {
    b0_2 request = call.n();
    // The request or its URL may be missing; each field is set only when present, and the rest
    // still run.
    if (request != null) {
      v_2 url = request.k();
      if (url != null) {
        metrics.B(url.u().toString());
      }
      if (request.h() != null) {
        metrics.l(request.h());
      }
    }
    metrics.s(startTime);
    metrics.z(timer.b());
    j_2.d(metrics);
    // The delegate is called last, after all metrics calls.
    delegate.a(call, e);
  }

  @Override
  public void b(nm.e_2 call, d0_2 response) throws IOException {
    // The elapsed time is read before the helper call, so the helper's own work is not included.
    long timeElapsed = timer.b();
    FirebasePerfOkHttpClient.a(response, metrics, startTime, timeElapsed);
    delegate.b(call, response);
  }
}
