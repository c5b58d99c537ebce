package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.keyvalue.SettingsStore;
import app.share.ShareCallback;
import app.share.ShareItem;
import app.share.Sharer;
import supportchat.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class SharerImplTest {
    private final SupportServer server;
    /**
     * Callbacks may arrive on another thread than the assertions, hence the copy-on-write lists.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Counted down by both onComplete and onWarning, so await returns on either outcome.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final ShareCallback callback = new ShareCallback() {
        @Override
        public void onProgress(String path, int percent) {
            progress.add(percent);
        }

        @Override
        public void onComplete(String path, String mimeType, String token) {
            results.add(path);
            results.add(token);
            done.countDown();
        }

        @Override
        public void onWarning(String path, int code) {
            results.add("warning " + code);
            done.countDown();
        }
    };

    public SharerImplTest() throws Exception {
        server = new SupportServer("app_1", "key");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    private Sharer sharer() {
        Context context = RuntimeEnvironment.getApplication();
        return new SharerImpl(context, new SettingsStore(context));
    }

    @Test
    public void downloadReportsProgressAndSavesTheFile() throws Exception {
        // 100,000 bytes of varying values, so a truncated or reordered file differs, and large
        // enough for more than two progress reports.
        byte[] data = new byte[100_000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        server.putAttachment("log.zip", "application/zip", data);
        String url = "http://" + server.domain() + "/attachments/log.zip";
        sharer().share(new ShareItem("log.zip", url, "application/zip", false), Sharer.ShareScope.INTERNAL_ONLY, null, callback);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // At least three reports means intermediate steps, not just a start and 100.
        assertTrue(progress.size() > 2);
        // onComplete gets the url as path and the saved file's location as token.
        assertEquals(url, results.get(0));
        assertArrayEquals(data, Files.readAllBytes(new File(results.get(1)).toPath()));
    }

    @Test
    public void missingFileIsAWarningWithTheStatus() throws Exception {
        sharer().share(new ShareItem("x.png", "http://" + server.domain() + "/attachments/x.png", "image/png", false),
                Sharer.ShareScope.EXTERNAL_OR_INTERNAL, null, callback);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A missing attachment ends in onWarning carrying the HTTP status, not in onComplete.
        assertEquals("warning 404", results.get(0));
    }
}
