package migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.res.Credentials;
import app.res.SdkCore;
import app.res.SdkInstall;
import errors.ApiException;
import profile.ProfileRecord;
import supportchat.SupportServer;
import task.Syncable;

@RunWith(RobolectricTestRunner.class)
public class MigrationRunnerTest {
    private final SupportServer server;
    private final List<String> changes = new CopyOnWriteArrayList<>();
    private final MigrationRunner.StateListener listener = (user, from, to) -> changes.add(from + ">" + to);

    public MigrationRunnerTest() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    private MigrationRunner runnerFor(SdkCore core, String legacyProfile) {
        core.component.processPayload(new Credentials.CredentialsBuilder("user-7", "token-7").build());
        Syncable user = core.platform.getUploader().getCurrentTrace();
        core.platform.getAttachmentUploader().saveRecords(Collections.singletonList(
                new ProfileRecord("user-7", legacyProfile, MigrationState.NOT_STARTED)));
        return new MigrationRunner(core.platform, core.component.getCoreComponent(), user, listener);
    }

    @Test
    public void legacyProfileMovesToTheUserAndTheRecordGoes() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        server.addLegacyProfile("legacy-9");
        MigrationRunner runner = runnerFor(core, "legacy-9");

        runner.start();
        ShadowLooper.idleMainLooper();

        assertEquals("user-7", server.migratedTo("legacy-9"));
        assertEquals(MigrationState.COMPLETED, runner.getState());
        assertNull(core.platform.getAttachmentUploader().getRecord("user-7"));
        assertEquals("[NOT_STARTED>IN_PROGRESS, NOT_STARTED>COMPLETED]", changes.toString());
    }

    @Test
    public void unknownProfileEndsTheMigrationButServerErrorFailsIt() throws Exception {
        SdkCore core = SdkInstall.start(server, "key-1");
        runnerFor(core, "legacy-unknown").start();
        assertNull(core.platform.getAttachmentUploader().getRecord("user-7"));

        server.addLegacyProfile("legacy-9");
        MigrationRunner runner = runnerFor(core, "legacy-9");
        server.failNext(1);
        assertThrows(ApiException.class, runner::start);
        assertEquals(MigrationState.FAILED, runner.getState());

        runner.start();
        assertEquals(MigrationState.COMPLETED, runner.getState());
    }
}
