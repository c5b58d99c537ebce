// Stands in for Firebase Performance's FirebasePerfOkHttpClient (firebase-perf, not served here): enqueue without tracing.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

  /** Runs the call asynchronously; the callback gets its response or failure. */
  public static void enqueue(Call call, Callback callback) {
    call.enqueue(callback);
  }
}
