package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velnedex.view.LorvelioFlutterActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import app.res.SdkCore;
import app.res.SdkInstall;
import core.TaskRunner;
import dynamicform.FormActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import supportchat.SupportServer;

/**
 * The support screens as the app opens them: the SDK installed as App.onCreate does, against the
 * support-server stand-in, and support asked for by Flutter's call on the host's channel.
 */
public final class SupportScreen {
    public final SupportServer server;
    public final LorvelioFlutterActivity flutter;
    public SdkCore sdk;

    public SupportScreen(SupportServer server) throws Exception {
        this.server = server;
        // Installed before the SDK starts, so any keystore request the start makes finds the
        // provider.
        AndroidKeyStoreStandIn.install();
        sdk = SdkInstall.start(server, "key-1");
        // setup() takes the activity through create, start, resume and visible.
        flutter = Robolectric.buildActivity(LorvelioFlutterActivity.class).setup().get();
    }

    /** Installs the SDK again, as the app does when it starts again; the device keeps the SDK's data. */
    public void restart() throws Exception {
        sdk = SdkInstall.start(server, "key-1");
    }

    public TaskRunner core() {
        // The worker that settle waits on and that tests queue tasks on.
        return sdk.component.component;
    }

    /** Runs the call, then opens the support host it started. */
    public FormActivity open(Runnable call) throws InterruptedException {
        call.run();
        // Takes the next intent started from the Flutter activity. The call must have started one,
        // or getComponent below throws NullPointerException.
        Intent started = shadowOf(flutter).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), started.getComponent().getClassName());
        // Not made visible: Robolectric lays the form's text fields out again on every frame.
        FormActivity host = Robolectric.buildActivity(FormActivity.class, started).create().start().resume().get();
        // Runs the main-thread work posted during create and resume before the worker is settled.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return host;
    }

    /** Flutter's support call: the user set-up screen, which opens the conversation (or the new-conversation form). */
    public FormActivity openSupport() throws InterruptedException {
        // The Result fails the test on error or notImplemented, and the value passed on success is
        // ignored.
        return open(() -> flutter.getFlutterEngine().getDartExecutor().getBinaryMessenger().callFromDart(
                LorvelioFlutterActivity.CHANNEL, new MethodCall("launchHelpShifScreen", null), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        throw new AssertionError(errorCode);
                    }

                    @Override
                    public void notImplemented() {
                        throw new AssertionError("not implemented");
                    }
                }));
    }

    /** Lets the core's worker finish what it was given, then the main thread what the worker posted. */
    public void settle() throws InterruptedException {
        SdkInstall.settle(core());
    }

    /** Runs the main looper until the condition holds (the socket's events come from its own thread). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of 50 ms, about five seconds, before the assertion reports failure.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            // Idling after each sleep delivers to the main thread whatever the socket thread
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Whether the row shows its view of that id: it and each view up to the row are visible (the screen has no window, so View.isShown cannot tell). */
    public static boolean shows(View row, int id) {
        // The walk stops at the row's parent, so the row's own visibility counts. An id the row
        // lacks makes findViewById return null, and the loop then throws NullPointerException.
        for (View view = row.findViewById(id); view != row.getParent(); view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** FileProvider keeps the roots it read (a test's own data directory) in a static cache that outlives the test. */
    public static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is made accessible before the static map (get(null)) is read
        // and cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Lays the list out at 480x800, as a screen shows it. */
    public static void layout(RecyclerView list) {
        // EXACTLY fixes the size, so the RecyclerView creates only the rows that fit in 800
        // pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
