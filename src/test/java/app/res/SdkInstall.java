package app.res;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import app.foreground.LifecycleManager;
import app.net.UrlConfig;
import session.TraceDatabase;
import supportchat.SupportServer;

/** Installs the SDK in a test as App.onCreate does, against the loopback server. */
public final class SdkInstall {
    public static final String APP_ID = "lorvelio_platform_20240101-1";

    /** Forgets the previous install (process-wide singletons), which no longer follows the app's lifecycle. */
    public static void reset() throws Exception {
        if (SdkCore.getInstance() != null) {
            SdkCore.getInstance().component.stop();
        }
        for (Object[] f : new Object[][]{{SdkCore.class, "instance"}, {SdkCore.class, "pendingUserIdentifier"}, {TraceDatabase.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        LifecycleManager.instance = new LifecycleManager();
        UrlConfig.protocol = "http://";
    }

    public static SdkCore start(SupportServer server, String key) throws Exception {
        reset();
        SdkFacade.startWithOptions(RuntimeEnvironment.getApplication(), key, server.domain(), APP_ID, null);
        return SdkCore.getInstance();
    }
}
