package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.res.SdkInstall;
import supportchat.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {
    private final SupportServer server;
    private final List<String> seen = new CopyOnWriteArrayList<>();

    public LifecycleManagerTest() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    @Test
    public void foregroundAndBackgroundReachListenersAndTheAppLaunchIsSent() throws Exception {
        // The SDK is started before the listener is added, as the app does.
        SdkInstall.start(server, "key-1");
        LifecycleManager.getInstance().addListener(new ForegroundListener() {
            @Override
            public void onForeground(Context context) {
                seen.add("foreground");
            }

            @Override
            public void onBackground(Context context) {
                seen.add("background");
            }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        // Lifecycle callbacks arrive through the main looper, so the looper is run before each
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals("[foreground]", seen.toString());

        // turning the screen is no change
        Configuration turned = new Configuration(first.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change of configuration recreates the screen, but the app stays in the foreground.
        first.configurationChange(turned);
        ShadowLooper.idleMainLooper();
        assertEquals("[foreground]", seen.toString());

        // a second screen opening and the first closing is no change
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // The second screen starts before the first stops, so one screen is always started.
        first.stop();
        ShadowLooper.idleMainLooper();
        assertEquals("[foreground]", seen.toString());

        // Stopping the last started screen is the only move to the background.
        second.stop();
        ShadowLooper.idleMainLooper();
        assertEquals("[foreground, background]", seen.toString());

        // The launch is sent asynchronously. The loop polls for up to 100 × 50 ms, which is 5 s.
        for (int i = 0; i < 100 && server.events().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The app launch shows in the first batch as an event whose "t" is "a".
        assertTrue(server.events().get(0).get("e").contains("\"t\":\"a\""));
    }
}
