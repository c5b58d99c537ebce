package app.res;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import app.foreground.LifecycleManager;
import app.net.UrlConfig;
import core.Task;
import core.TaskRunner;
import session.TraceDatabase;
import supportchat.SupportServer;

/** Installs the SDK in a test as App.onCreate does, against the loopback server. */
public final class SdkInstall {
    public static final String APP_ID = "lorvelio_platform_20240101-1";

    /** Forgets the previous install (process-wide singletons), which no longer follows the app's lifecycle. */
    public static void reset() throws Exception {
        // The previous install is stopped before its singletons are dropped.
        if (SdkCore.getInstance() != null) {
            SdkCore.getInstance().component.stop();
        }
        // These static fields are cleared by reflection so the next start finds no instance, no
        // pending identifier and no trace database.
        for (Object[] f : new Object[][]{{SdkCore.class, "instance"}, {SdkCore.class, "pendingUserIdentifier"}, {TraceDatabase.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        LifecycleManager.instance = new LifecycleManager();
        // The loopback server speaks plain HTTP, so URLs built from its domain need this scheme.
        UrlConfig.protocol = "http://";
    }

    public static SdkCore start(SupportServer server, String key) throws Exception {
        reset();
        SdkFacade.startWithOptions(RuntimeEnvironment.getApplication(), key, server.domain(), APP_ID, null);
        return SdkCore.getInstance();
    }

    /** Lets the core's worker finish what it was given, then the main thread what the worker posted. */
    public static void settle(TaskRunner sdk) throws InterruptedException {
        // A second round catches worker tasks queued by main-thread work run in the first round.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            sdk.execute(new Task() {
                @Override
                public void execute() {
                    done.countDown();
                }
            });
            // A bounded wait makes a stuck worker fail the test instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
