// Stand-in for Firebase Performance's FirebasePerfOkHttpClient (com.google.firebase:firebase-perf, not served here).
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import network.TracingCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirebasePerfOkHttpClient {
  private FirebasePerfOkHttpClient() {}

  /** Enqueues the call; its outcome is timed and recorded before the callback hears of it. */
  public static void enqueue(Call call, Callback callback) {
    Timer timer = new Timer();
    call.enqueue(new TracingCallback(callback, TransportManager.getInstance(), timer, timer.getMicros()));
  }

  public static void sendNetworkMetric(Response response, NetworkRequestMetricBuilder builder,
      long startTime, long timeElapsed) throws IOException {
    Request request = response.request();
    builder.setUrl(request.url().url().toString());
    builder.setHttpMethod(request.method());
    // Unlike firebase-perf, this stub records no request payload size from the request body.
    ResponseBody body = response.body();
    if (body != null) {
      long length = body.contentLength();
      if (length != -1) {
        builder.setResponsePayloadBytes(length);
      }
      MediaType contentType = body.contentType();
      if (contentType != null) {
        builder.setResponseContentType(contentType.toString());
      }
    }
    builder.setHttpResponseCode(response.code());
    builder.setRequestStartTimeMicros(startTime);
    builder.setTimeToResponseCompletedMicros(timeElapsed);
    builder.build();
  }
}
