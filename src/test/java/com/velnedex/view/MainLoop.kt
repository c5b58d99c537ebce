package com.velnedex.view

import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import app.bridge.ProfileHelper
import backend.BackendServer
import com.velnedex.App
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.Environment
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AndroidKeyStoreStandIn
import java.time.Duration

/** Runs the main looper, where the app's callbacks from other threads land, until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    // The ten-second deadline bounds the wait, so a condition that never holds fails the test
    // instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Idling by 20 ms of fake time runs posted and delayed main-thread work. The real sleep
        // below gives other threads a moment to post more before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * Robolectric gives each test a new App but keeps the process-wide singletons: the API client's token
 * interceptor would still hold the first test's token, and the view-model factory the first App
 * (whose API client points at the first test's backend), and the log file's Downloads entry a test
 * with the log flag on made. Forget them, as a new process would.
 */
internal fun freshProcess() {
    // A deep link left by an earlier test would otherwise steer where this test's app goes.
    App.deepLinkUri = null
    // These are static fields, so they outlive the test's App. isAccessible lets the write through
    // even if the field is private.
    ServiceGenerator::class.java.getDeclaredField("tokenInterceptor").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** Opens the Flutter host and delivers [method] with [args] on its channel, as the Dart side would. */
internal fun flutter(method: String, args: Any): LorvelioFlutterActivity {
    // setup() runs create, start and resume, so the engine exists before the call is delivered.
    val flutter = Robolectric.buildActivity(LorvelioFlutterActivity::class.java).setup().get()
    // The result callbacks are empty: only the effects of the call are checked, not what it
    // returns.
    flutter.flutterEngine.dartExecutor.binaryMessenger.callFromDart(LorvelioFlutterActivity.CHANNEL, MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
    return flutter
}

/** The backend stand-in, with the app pointed at it and signed in, as after a login. */
internal fun signedInBackend(app: App): BackendServer {
    AndroidKeyStoreStandIn.install()
    // A fixed ANDROID_ID gives every test the same device identity.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    // Cleared before the app is pointed at the new backend, so no client cached by an earlier test
    // keeps that test's base URL or token.
    freshProcess()
    return BackendServer().also {
        ProfileHelper.setEnvironment(Environment("dev", it.baseUrl(), "", "", ""))
        // The token is saved only after the environment is set, so it belongs to this backend.
        App.getTokenManager(app).saveToken(it.issueToken())
    }
}
