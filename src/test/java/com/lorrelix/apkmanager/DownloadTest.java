/*
 * Drives the apk manager end to end through a ManagerRule against a local RangeServer: each test
 * builds the manager, sends an AppMeta with a numeric action through run, then waits on the
 * collected Response stream and checks the file on disk and the status that query returns. The
 * tests pair actions with results: action 1 leads to DOWNLOAD and DOWNLOAD_SUCCEED with status 64,
 * action 16 to PAUSE and status 16, action 32 to RESUME, action 8 to a deleted file and status 1,
 * and a failure to status 32 that action 128 recovers from.
 */
package com.lorrelix.apkmanager;

import com.lorrelix.ManagerRule;
import com.lorrelix.TestSupport;
import com.lorrelix.TestSupport.RangeServer;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.sdk.ad.bean.AppMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Random bytes, 300 KiB or 307200 bytes, shared by every test and large enough that a transfer
     * can be interrupted after its first 16 KiB.
     */
    private static final byte[] BODY = TestSupport.randomBytes(300 * 1024);
    private final ManagerRule m = new ManagerRule();

    private AppMeta app(int id, String url) throws Exception {
        // Size and md5 are taken from BODY, so a complete download matches both; a test that needs
        // another md5 builds its own AppMeta.
        return new AppMeta(id, "App" + id, "com.example.app" + id, url, BODY.length, TestSupport.md5(BODY), 1);
    }

    @Test
    public void downloadReportsProgressAndEndsDownloaded() throws Exception {
        m.build((context, request) -> true);
        try (RangeServer server = new RangeServer(BODY, 5)) {
            AppMeta app = app(1, server.url("/a.apk"));
            m.run(app, 1);
            Response done = m.await("download succeed", r -> r.event() == Event.DOWNLOAD_SUCCEED);
            assertTrue(done.isValid);
            assertEquals(64, done.status());
            // Progress responses carry no event but a DownloadInfo, and at least one of them must
            // report the full 307200 bytes as its total.
            assertTrue(m.responses.stream().anyMatch(r -> r.event() == null && r.info() != null && r.info().total == BODY.length));
            assertArrayEquals(BODY, Files.readAllBytes(m.file(app).toPath()));
            assertEquals(64, m.query(app));
        }
    }

    @Test
    public void pauseKeepsThePartAndResumeFinishesIt() throws Exception {
        m.build((context, request) -> true);
        try (RangeServer server = new RangeServer(BODY, 20)) {
            AppMeta app = app(2, server.url("/a.apk"));
            m.run(app, 1);
            m.await("download started", r -> r.event() == Event.DOWNLOAD);
            // Waits until more than 16384 bytes are on disk, so the pause lands mid-transfer and
            // leaves a partial file.
            TestSupport.await("some bytes", () -> m.file(app).length() > 16 * 1024);
            m.run(app, 16);
            Response paused = m.await("pause", r -> r.event() == Event.PAUSE);
            assertTrue(paused.isValid);
            assertEquals(16, paused.status());
            // Lets any write still in flight finish, so the size read next is the one the resume
            // has to start from.
            TestSupport.settle(100);
            long part = m.file(app).length();
            assertTrue(part > 0 && part < BODY.length);
            assertEquals(16, m.query(app));

            m.run(app, 32);
            m.await("resume", r -> r.event() == Event.RESUME && r.isValid);
            m.await("download succeed", r -> r.event() == Event.DOWNLOAD_SUCCEED);
            // The resume must ask from the saved size up to BODY.length; with a 20000-byte part
            // that is bytes=20000-307200.
            assertEquals("bytes=" + part + "-" + BODY.length, server.lastRange);
            assertArrayEquals(BODY, Files.readAllBytes(m.file(app).toPath()));
        }
    }

    @Test
    public void cancelLeavesADownloadableStatusAndNoFile() throws Exception {
        m.build((context, request) -> true);
        try (RangeServer server = new RangeServer(BODY, 20)) {
            AppMeta app = app(3, server.url("/a.apk"));
            m.run(app, 1);
            m.await("download started", r -> r.event() == Event.DOWNLOAD);
            TestSupport.await("some bytes", () -> m.file(app).length() > 0);
            m.run(app, 8);
            // Cancel is awaited as any valid response to action 8, not as an event.
            TestSupport.await("cancel", () -> m.responses.stream().anyMatch(r -> r.isValid && r.request.action() == 8));
            assertFalse(m.file(app).exists());
            // Status goes back to 1, not the paused 16, and no partial file is kept for a later
            // resume.
            assertEquals(1, m.query(app));
        }
    }

    @Test
    public void aFailedDownloadIsRetried() throws Exception {
        m.build((context, request) -> true);
        // Starts and closes a server only to get a local URL that no longer answers, so the first
        // download fails.
        RangeServer probe = new RangeServer(BODY, 0);
        String url = probe.url("/a.apk");
        probe.close();
        AppMeta app = app(4, url);
        m.run(app, 1);
        Response failed = m.await("failure", r -> r.event() == Event.FAILED);
        assertNotNull(failed.e);
        // Status reaches 32 only after the FAILED event, so it is polled; queryQuietly rethrows
        // query's checked exception unchecked so it can be called inside the lambda.
        TestSupport.await("failed status", () -> queryQuietly(app) == 32);

        AppMeta moved;
        try (RangeServer server = new RangeServer(BODY, 5)) {
            // Same app id with a new URL: the retry with action 128 must download from the meta it
            // is given, not from the failed address.
            moved = app(4, server.url("/a.apk"));
            m.run(moved, 128);
            m.await("download succeed", r -> r.event() == Event.DOWNLOAD_SUCCEED);
        }
        assertArrayEquals(BODY, Files.readAllBytes(m.file(moved).toPath()));
    }

    @Test
    public void anAppWhoseMd5ChangedBeforeAnyFileDownloads() throws Exception {
        m.build((context, request) -> true);
        try (RangeServer server = new RangeServer(BODY, 5)) {
            AppMeta app = app(6, server.url("/a.apk"));
            // Queries first with a meta whose name and md5 differ, so the manager has already seen
            // this id under another md5 when the real download starts.
            m.run(new AppMeta(6, "Old", app.getPackageName(), app.getDownloadUrl(), BODY.length, "old", 1), 0);
            m.await("query", r -> r.request.action() == 0);
            m.run(app, 1);
            m.await("download succeed", r -> r.event() == Event.DOWNLOAD_SUCCEED);
            assertArrayEquals(BODY, Files.readAllBytes(m.file(app).toPath()));
        }
    }

    @Test
    public void aSecondDownloadStartsNoSecondTaskAndCacheDownloadsTheSame() throws Exception {
        m.build((context, request) -> true);
        try (RangeServer server = new RangeServer(BODY, 10)) {
            AppMeta app = app(5, server.url("/a.apk"));
            m.run(app, 2);
            m.await("cache started", r -> r.event() == Event.DOWNLOAD && r.isValid);
            // A plain download sent while the cache download from action 2 runs must join it: the
            // server counts one request and the DOWNLOAD_SUCCEED names action 2.
            m.run(app, 1);
            m.await("cache succeed", r -> r.event() == Event.DOWNLOAD_SUCCEED);
            // Gives any stray second task time to reach the server before the request count is
            // checked.
            TestSupport.settle(200);
            assertEquals(1, server.requests.get());
            assertEquals(2, m.responses.stream().filter(r -> r.event() == Event.DOWNLOAD_SUCCEED).findFirst().get().request.action());
            assertArrayEquals(BODY, Files.readAllBytes(m.file(app).toPath()));
        }
    }

    private int queryQuietly(AppMeta app) {
        try {
            return m.query(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
