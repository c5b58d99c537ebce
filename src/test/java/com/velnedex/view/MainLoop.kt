package com.velnedex.view

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.velnedex.api.ServiceGenerator
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, where the app's callbacks from other threads land, until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * Robolectric gives each test a new App but keeps the process-wide singletons: the API client's token
 * interceptor would still hold the first test's token, and the view-model factory the first App
 * (whose API client points at the first test's backend). Forget both, as a new process would.
 */
internal fun freshProcess() {
    ServiceGenerator::class.java.getDeclaredField("tokenInterceptor").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
