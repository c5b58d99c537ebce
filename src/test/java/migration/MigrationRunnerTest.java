package migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Credentials;
import app.res.SdkCore;
import app.res.SdkInstall;
import core.Task;
import profile.ProfileRecord;
import supportchat.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class MigrationRunnerTest {
    private final SupportServer server;

    public MigrationRunnerTest() throws Exception {
        // The key here must match the one each test passes to SdkInstall.start.
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        // Closed after every test so that one test's server never answers the next.
        server.close();
    }

    /** The device holds user-7's profile of an older SDK version. */
    private static void legacyProfile(SdkCore core, String profileId) {
        // Written straight into the migration store, as an older SDK version would have left it,
        // in state NOT_STARTED.
        core.platform.getMigrationStore().saveRecords(Collections.singletonList(
                new ProfileRecord("user-7", profileId, MigrationState.NOT_STARTED)));
    }

    /** user-7 logs in; the core's worker then finishes what the login gave it. */
    private static void login(SdkCore core) throws InterruptedException {
        core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build());
        final CountDownLatch done = new CountDownLatch(1);
        // This task is queued after the login's work, so the latch counts down only once the
        // worker has reached it.
        core.component.component.execute(new Task() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        // The wait is bounded, so a stuck worker fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void legacyProfileMovesToTheUserAtLoginAndTheRecordGoes() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        // The server must know legacy-9 before the login. The next test shows that an unknown
        // profile ends the migration without moving it.
        server.addLegacyProfile("legacy-9");
        legacyProfile(core, "legacy-9");

        login(core);

        assertEquals("user-7", server.migratedTo("legacy-9"));
        assertNull(core.platform.getMigrationStore().getRecord("user-7"));
    }

    @Test
    public void unknownProfileEndsTheMigrationButServerErrorLeavesItForTheNextLogin() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        legacyProfile(core, "legacy-unknown");
        login(core);
        // The unknown profile is not retried, because its record is gone after a single login.
        assertNull(core.platform.getMigrationStore().getRecord("user-7"));

        server.addLegacyProfile("legacy-9");
        legacyProfile(core, "legacy-9");
        // The login's identification and the migration both get a server error.
        server.failNext(2);
        login(core);
        // A failed migration keeps its record, in state FAILED, so the next login tries it again.
        assertEquals(MigrationState.FAILED, core.platform.getMigrationStore().getRecord("user-7").state);

        login(core);
        assertEquals("user-7", server.migratedTo("legacy-9"));
        assertNull(core.platform.getMigrationStore().getRecord("user-7"));
    }
}
