package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Credentials;
import app.res.SdkCore;
import app.res.SdkInstall;
import errors.ApiException;
import supportchat.SupportServer;
import task.Syncable;
import tracking.AnalyticsEventType;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private final SupportServer server;

    public AnalyticsTrackerTest() throws Exception {
        // The server takes the same app id and key "key-1" that each test starts the SDK with.
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    @Test
    public void trackedEventsReachTheServerUnderTheInstallId() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        // The batch must arrive under "profile-1", not under the credentials' "user-7".
        core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build());
        Syncable user = core.platform.getTraceRepository().getCurrentTrace();
        AnalyticsTracker tracker = core.component.getAnalytics();

        tracker.trackEvent(AnalyticsEventType.CONVERSATION_POSTED);
        tracker.trackEventWithId(AnalyticsEventType.MESSAGE_ADDED, "m-1");
        // Both events must go in one request, in the order they were tracked, and leave the queue
        // empty.
        tracker.flushEvents(user);

        assertEquals(1, server.events().size());
        assertEquals("profile-1", server.events().get(0).get("id"));
        JSONArray events = new JSONArray(server.events().get(0).get("e"));
        // "p" and "m" are the codes the server sees for these two event types.
        assertEquals("p", events.getJSONObject(0).getString("t"));
        JSONObject second = events.getJSONObject(1);
        assertEquals("m", second.getString("t"));
        assertEquals("m-1", second.getJSONObject("d").getString("id"));
        assertTrue(tracker.snapshotEvents().isEmpty());
    }

    @Test
    public void failedSendIsKeptAndReplayedOnRetry() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        Syncable user = core.component.getCurrentTask().user;
        AnalyticsTracker tracker = core.component.getAnalytics();

        tracker.trackEvent(AnalyticsEventType.RESOLUTION_ACCEPTED);
        // Only the next request fails, so the retry below goes through.
        server.failNext(1);
        assertThrows(ApiException.class, () -> tracker.flushEvents(user));
        // The failed batch waits in the content cache as one entry.
        assertEquals(1, core.platform.getContentCache().getAll().size());

        // A retry through the error reporter resends the batch and empties the cache.
        core.component.getTaskRunner().getErrorReporter().retryFailed();

        assertEquals(1, server.events().size());
        assertEquals("y", new JSONArray(server.events().get(0).get("e")).getJSONObject(0).getString("t"));
        assertTrue(core.platform.getContentCache().getAll().isEmpty());
    }

    @Test
    public void launchWithinTheSessionOfASentLaunchIsKeptForTheNextSend() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        Syncable user = core.component.getCurrentTask().user;
        AnalyticsTracker tracker = core.component.getAnalytics();

        tracker.trackAppLaunch(user);
        // The second launch falls in the session of the first one sent. It makes no request and
        // stays queued.
        tracker.trackAppLaunch(user);

        assertEquals(1, server.events().size());
        assertEquals(1, tracker.snapshotEvents().size());
    }
}
