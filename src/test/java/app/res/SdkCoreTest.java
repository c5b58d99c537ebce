package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.platform.KeyValueStore;
import store.RemoteConfig;
import errors.InstallException;
import supportchat.SupportServer;
import task.Syncable;
import task.TaskStatus;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private final SupportServer server;

    public SdkCoreTest() throws Exception {
        // The server accepts key-1 for APP_ID; tests starting with another key get their login
        // refused.
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    @Test
    public void badCredentialsRaiseAndInstallNothing() throws Exception {
        // Clears any install left by an earlier test, otherwise the assertNull below could see it.
        SdkInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        // A blank key, a domain carrying a scheme and an empty app id are each rejected before
        // anything is installed.
        assertThrows(InstallException.class, () -> SdkFacade.startWithOptions(app, " ", server.domain(), SdkInstall.APP_ID, null));
        assertThrows(InstallException.class, () -> SdkFacade.startWithOptions(app, "key-1", "https://" + server.domain(), SdkInstall.APP_ID, null));
        assertThrows(InstallException.class, () -> SdkFacade.startWithOptions(app, "key-1", server.domain(), "", null));
        assertNull(SdkCore.getInstance());
    }

    @Test
    public void startInstallsPlatformAndComponentWithTheOptions() throws Exception {
        SdkInstall.reset();
        // An identifier set before start is held and written to the store at start; the one set
        // after start is written straight through.
        SdkFacade.setUserIdentifier("de");
        SdkFacade.startWithOptions(RuntimeEnvironment.getApplication(), "key-1", server.domain(), SdkInstall.APP_ID,
                new SdkOptions.SdkOptionsBuilder().setNotificationIcon(42).build());

        SdkCore core = SdkCore.getInstance();
        assertEquals(SdkInstall.APP_ID, core.platform.getAppId());
        assertEquals("key-1", core.platform.getAppKey());
        assertTrue(core.component.isStarted());
        KeyValueStore store = core.getKeyValueStore();
        // The notification icon option is persisted under notificationIconId.
        assertEquals(Integer.valueOf(42), store.getInt("notificationIconId", 0));
        assertEquals("de", store.getString("userMetaIdentifier", null));
        SdkFacade.setUserIdentifier("fr");
        assertEquals("fr", store.getString("userMetaIdentifier", null));
    }

    @Test
    public void loginIdentifiesTheUserWithTheServerAndKeepsIt() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");

        assertTrue(core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").setAlias("Ann").build()));
        assertTrue(core.component.isReady());
        assertEquals("profile-1", server.profileIdOf("user-7"));
        Syncable stored = core.platform.getTraceRepository().getCurrentTrace();
        assertEquals("user-7", stored.userId);
        assertEquals("Ann", stored.name);
        assertEquals("profile-1", core.platform.getProfileSource().resolveProfileId(stored.installKey));

        // An empty token makes processPayload return false.
        assertFalse(core.component.processPayload(new Credentials.CredentialsBuilder("user-8", "").build()));
    }

    @Test
    public void loginRefusedByTheServerLeavesTheUserNotReady() throws Exception {
        SdkCore core = SdkInstall.start(server, "wrong-key");

        // A refused login leaves the user not ready and creates no profile on the server.
        assertFalse(core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build()));
        assertFalse(core.component.isReady());
        assertNull(server.profileIdOf("user-7"));
    }

    @Test
    public void idempotentCacheIsClearedOnTheServerAndLocally() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        // This stored request id is what the server must be told to clear.
        core.platform.getSessionConfig().putValue("/issues/", "issue-1", "req-1");

        core.component.clearIdempotentCache();
        // Clearing runs asynchronously; each loop polls up to 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && server.clearedRequestIds().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList("req-1"), server.clearedRequestIds());
        for (int i = 0; i < 100 && !core.platform.getSessionConfig().getRequestIds().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(core.platform.getSessionConfig().getRequestIds().isEmpty());
    }

    @Test
    public void skewedClockIsCorrectedFromTheServerAndTheLoginRetried() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        // The stored offset is made far from the server's; login must still succeed and end with
        // an offset within 60 of it.
        core.getKeyValueStore().putFloat("server_time_delta", -3600f);

        assertTrue(core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build()));
        assertTrue(Math.abs(core.platform.getSessionConfig().getServerTimeOffset()) < 60);
    }

    @Test
    public void pushPayloadShowsTheSupportNotification() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        Map<String, String> push = new HashMap<>();
        // The origin value marks the payload as the support SDK's; unread_count 2 becomes the text
        // "2 new messages".
        push.put("origin", "helpshift");
        push.put("issue_id", "12");
        push.put("unread_count", "2");

        SdkFacade.initialize(core.app, push);

        NotificationManager nm = (NotificationManager) core.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("2 new messages", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("helpshift_default_channel_id", posted.get(0).getChannelId());
    }

    @Test
    public void serverSettingsReachObserversAndIdempotentStorageIdentifiesTheUserAgain() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build());
        List<RemoteConfig> applied = new java.util.ArrayList<>();
        core.component.registerObserver(applied::add);
        // Marking the user FAILED makes readiness afterwards depend on what applyConfig does.
        core.component.getCurrentTask().user.status = TaskStatus.FAILED;

        RemoteConfig off = new RemoteConfig();
        off.idempotentStorageEnabled = false;
        // Disabling idempotent storage leaves the user not ready; enabling it identifies the user
        // again. Both configs reach the observer, and the flag is persisted.
        core.component.applyConfig(off);
        assertFalse(core.component.isReady());

        RemoteConfig on = new RemoteConfig();
        on.idempotentStorageEnabled = true;
        core.component.applyConfig(on);
        assertTrue(core.component.isReady());
        assertEquals(2, applied.size());
        assertEquals(true, core.getKeyValueStore().getBoolean("idempotentStorageEnabled", false));
    }
}
