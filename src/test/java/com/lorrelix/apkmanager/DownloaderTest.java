/*
 * Tests DefaultDownloader on its own, with a connect-factory lambda that returns in-memory
 * streams, and tests the two real connect factories against local servers. The lambda blocks on
 * latches, so each test decides when a task connects and can inspect the running, pending and
 * existing sets at a known moment. A DownloadListener gets finished and failed callbacks on the
 * task threads, so results go into concurrent sets and are checked by polling.
 */
package com.lorrelix.apkmanager;

import com.lorrelix.ManagerRule;
import com.lorrelix.TestSupport;
import com.lorrelix.TestSupport.RangeServer;
import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.downloader.DefaultConnectFactory;
import com.lorrelix.apkmanager.downloader.DefaultDownloader;
import com.lorrelix.apkmanager.downloader.DownloadListener;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.manager.PackageManager;
import com.lorrelix.stubs.StatsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final ManagerRule m = new ManagerRule();

    @Test
    public void queuesPastItsCapAndTellsRunningPendingAndExisting() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Set<InputStream> closed = ConcurrentHashMap.newKeySet();
        // The third constructor argument is 1 here, and the asserts below show that only one task
        // runs while the others wait as pending.
        DefaultDownloader downloader = new DefaultDownloader((url, header, param, start, end) -> {
            release.await();
            // Each returned stream records itself when closed; with no equals override the set
            // counts instances, so two entries mean two distinct streams were closed.
            return new ByteArrayInputStream(new byte[10]) {
                @Override
                public void close() {
                    closed.add(this);
                }
            };
        }, Executors.newCachedThreadPool(), 1, 4);
        Set<Integer> finished = ConcurrentHashMap.newKeySet();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void downloading(RequestProtocol request, DownloadInfo info) {
            }

            @Override
            public void finished(RequestProtocol request, long total) {
                finished.add(request.appId());
            }

            @Override
            public void failed(RequestProtocol request, Exception e) {
            }
        };
        AppMeta[] apps = new AppMeta[3];
        for (int i = 0; i < 3; i++) {
            apps[i] = new AppMeta(i + 1, "A", "com.example.a" + i, "http://127.0.0.1:9/a.apk", 10, "aa", 1);
            // download returns the app id, so 1, 2 and 3 in turn.
            assertEquals(i + 1, downloader.download(m.request(apps[i], 1), listener));
        }
        // A second download of app 1 while it runs returns the same id and adds no task.
        assertEquals(1, downloader.download(m.request(apps[0], 1), listener));
        assertTrue(downloader.isRunning(1));
        assertTrue(downloader.isPending(2) && downloader.isPending(3));
        assertEquals(3, downloader.getId(3));

        // Removing the pending task succeeds once and leaves no file; a second remove finds
        // nothing and returns false.
        assertTrue(downloader.remove(3, true));
        assertFalse(downloader.isExist(3));
        assertFalse(m.file(apps[2]).exists());
        assertFalse(downloader.remove(3, true));

        // Releasing the latch lets app 1 finish and app 2 start from the queue; both connect,
        // hence two closed streams, while the removed app 3 never connected.
        release.countDown();
        TestSupport.await("both finished", () -> finished.size() == 2);
        assertEquals(Set.of(1, 2), finished);
        TestSupport.await("all removed", () -> !downloader.isExist(1) && !downloader.isExist(2));
        // Finished tasks are removed, and getId gives -1 for an id it no longer holds.
        assertEquals(-1, downloader.getId(1));
        assertEquals(2, closed.size());
    }

    @Test
    public void aRestartBeforeTheCancelledTaskEndsKeepsTheNewTask() throws Exception {
        CountDownLatch[] connects = {new CountDownLatch(1), new CountDownLatch(1)};
        AtomicInteger calls = new AtomicInteger();
        // Each connect waits on its own latch, chosen by call count; a third connect would index
        // past the array, so exactly two connects are expected.
        DefaultDownloader downloader = new DefaultDownloader((url, header, param, start, end) -> {
            connects[calls.getAndIncrement()].await();
            return new ByteArrayInputStream(new byte[10]);
        }, Executors.newCachedThreadPool(), 2, 4);
        DownloadListener quiet = new DownloadListener() {
            @Override
            public void downloading(RequestProtocol request, DownloadInfo info) {
            }

            @Override
            public void finished(RequestProtocol request, long total) {
            }

            @Override
            public void failed(RequestProtocol request, Exception e) {
            }
        };
        AppMeta app = new AppMeta(1, "A", "com.example.a", "http://127.0.0.1:9/a.apk", 10, "aa", 1);
        downloader.download(m.request(app, 1), quiet);
        TestSupport.await("first connect", () -> calls.get() == 1);
        // The first task is removed while it is still blocked in connect, then a new task for the
        // same id is started.
        downloader.remove(1, true);
        downloader.download(m.request(app, 1), quiet);
        TestSupport.await("second connect", () -> calls.get() == 2);
        // Releasing the removed task's connect lets it end, and after the pause the id must still
        // be running: the old task's end did not clear the entry the new task holds.
        connects[0].countDown();
        TestSupport.settle(300);
        assertTrue(downloader.isRunning(1));
        connects[1].countDown();
        TestSupport.await("the new task ends", () -> !downloader.isExist(1));
    }

    @Test
    public void aServerIgnoringTheRangeIsSkippedToTheOffsetAndAnErrorFails() throws Exception {
        File file = TestSupport.tinyApk(m.app.getCacheDir());
        // The expected tail is the file from byte 100 to its end.
        byte[] tail = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 100, (int) file.length());
        StatsServer server = new StatsServer(0, "secret", file, 0);
        try {
            // Both factories get start 100 with no end, and the asserts require exactly the tail
            // from each, whether or not this server honours the Range.
            assertArrayEquals(tail, TestSupport.readAll(new DefaultConnectFactory().create(server.baseUrl() + "/t.zip", null, null, 100, 0)));
            assertArrayEquals(tail, TestSupport.readAll(new PackageManager.ConnectFactoryImpl().create(server.baseUrl() + "/t.zip", null, null, 100, 0)));
            // For the .apk path the second factory must throw IOException rather than return a
            // stream.
            assertThrows(IOException.class, () -> new PackageManager.ConnectFactoryImpl().create(server.baseUrl() + "/t.apk", null, null, 0, 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void defaultConnectFactoryAsksForTheRangeWithHeadersAndParameters() throws Exception {
        byte[] body = TestSupport.randomBytes(1000);
        try (RangeServer server = new RangeServer(body, 0)) {
            Map<String, String> params = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the query is fixed: the parameters follow
            // the URL's own x=0, joined by & and form-encoded, the space in a b becoming +.
            params.put("q", "a b");
            params.put("n", "1");
            // Start 100 and end 199 give the inclusive header bytes=100-199 and 100 bytes,
            // body[100] through body[199].
            InputStream in = new DefaultConnectFactory().create(server.url("/f?x=0"), Map.of("X-Test", "yes"), params, 100, 199);
            assertArrayEquals(Arrays.copyOfRange(body, 100, 200), TestSupport.readAll(in));
            assertEquals("bytes=100-199", server.lastRange);
            assertEquals("x=0&q=a+b&n=1", server.lastQuery);
            assertEquals("yes", server.lastHeader);

            // An end of 0 leaves the range open: bytes=900-.
            TestSupport.readAll(new DefaultConnectFactory().create(server.url("/f"), null, null, 900, 0));
            assertEquals("bytes=900-", server.lastRange);
        }
    }
}
