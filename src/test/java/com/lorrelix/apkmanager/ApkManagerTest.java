/*
 * Robolectric tests of ApkManager built through ManagerRule. They check that queued actions answer
 * once each, on the main thread, with statuses that depend on installed packages and files on
 * disk. They check that a strategy returning false ends actions 1 and 2 with invalid answers and
 * starts nothing, and that builder interceptors run outside the built-in ones. They also check
 * that an empty package name yields an invalid answer carrying the exception, and that build()
 * needs both a database and a strategy.
 */
package com.lorrelix.apkmanager;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lorrelix.ManagerRule;
import com.lorrelix.TestSupport;
import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Request;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.sdk.ad.bean.AppMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkManagerTest {
    private final ManagerRule m = new ManagerRule();

    @Test
    public void queryAnswersOncePerAppOnTheMainThreadWithTheParsedStatus() throws Exception {
        ApkManager manager = m.build((context, request) -> true);
        AppMeta fresh = new AppMeta(1, "Fresh", "com.example.fresh", "http://127.0.0.1:9/a.apk", 10, "aa", 1);
        AppMeta installed = new AppMeta(2, "Installed", "com.example.installed", "http://127.0.0.1:9/b.apk", 10, "bb", 2);
        AppMeta older = new AppMeta(3, "Older", "com.example.older", "http://127.0.0.1:9/c.apk", 10, "cc", 5);
        AppMeta partial = new AppMeta(4, "Partial", "com.example.partial", "http://127.0.0.1:9/d.apk", 10, "dd", 1);
        // Robolectric's package manager now reports "installed" at version 2, the same as its
        // AppMeta, and "older" at version 4, below its AppMeta's 5.
        installPackage("com.example.installed", 2);
        installPackage("com.example.older", 4);
        // Four bytes on disk where the meta says 10, so this app has a partly written apk.
        try (FileOutputStream out = new FileOutputStream(m.file(partial))) {
            out.write(new byte[4]);
        }
        Map<Integer, Thread> threads = new ConcurrentHashMap<>();
        List<Request> requests = new ArrayList<>();
        for (AppMeta app : new AppMeta[]{fresh, installed, older, partial}) {
            Request request = m.request(app, 0);
            requests.add(request);
            // Each enqueue callback records the thread it ran on, keyed by app id.
            manager.newAction(request).enqueue((r, response) -> threads.put(r.appId(), Thread.currentThread()));
        }
        TestSupport.await("four responses", () -> m.responses.size() == 4);
        // The extra wait checks that no fifth answer arrives after the four.
        TestSupport.settle(200);
        assertEquals(4, m.responses.size());
        // In the order fresh, installed, older, partial: 1 with nothing installed or on disk, 128
        // for the same version installed, 2 for a lower version installed, and 32 for the partial
        // file.
        int[] expected = {1, 128, 2, 32};
        for (int i = 0; i < 4; i++) {
            Response response = responseFor(requests.get(i));
            // Every answer here has isValid false, whatever its status.
            assertFalse(response.isValid);
            assertEquals(expected[i], response.status());
            assertSame(Looper.getMainLooper().getThread(), threads.get(requests.get(i).appId()));
        }
    }

    @Test
    public void aRefusedDownloadOrCacheIsInvalidAndStartsNothing() throws Exception {
        List<Integer> asked = new ArrayList<>();
        // Records the action each time the strategy is asked, then refuses it.
        ApkManager manager = m.build((context, request) -> {
            asked.add(request.action());
            return false;
        });
        AppMeta app = new AppMeta(5, "App", "com.example.app", "http://127.0.0.1:9/a.apk", 10, "aa", 1);
        Request download = m.request(app, 1);
        manager.newAction(download).enqueue(null);
        TestSupport.await("download answer", () -> m.responses.size() == 1);
        Request cache = m.request(app, 2);
        manager.newAction(cache).enqueue(null);
        TestSupport.await("cache answer", () -> m.responses.size() == 2);
        for (Response response : m.responses) {
            assertFalse(response.isValid);
            // Refused answers carry status 1, the same as the app with nothing installed or on
            // disk.
            assertEquals(1, response.status());
        }
        assertSame(download, m.responses.get(0).request);
        assertSame(cache, m.responses.get(1).request);
        assertEquals(List.of(1, 2), asked);
        // Nothing started: getId(5) stays -1 and no apk file is written.
        assertEquals(-1, manager.downloader().getId(5));
        assertFalse(m.file(app).exists());
    }

    @Test
    public void customInterceptorsRunBeforeTheBuiltInOnes() throws Exception {
        List<String> seen = new ArrayList<>();
        // Built only to create m.database; the manager under test comes from builder below.
        m.build((context, request) -> true);
        ApkManager.Builder builder = new ApkManager.Builder(m.app).setDatabase(m.database)
                .setNetworkStrategy((context, request) -> true)
                .addInterceptor(chain -> {
                    // The first interceptor runs before any status is set, so status() is still
                    // null here.
                    seen.add("first:" + chain.request().status());
                    return chain.proceed(chain.request());
                })
                .addInterceptor(chain -> {
                    seen.add("second");
                    // proceed passes the request down the chain and returns what the built-in
                    // interceptors produced.
                    Response response = chain.proceed(chain.request());
                    seen.add("second saw status " + response.status());
                    return response;
                });
        ApkManager manager = builder.build();
        AppMeta app = new AppMeta(6, "App", "com.example.app", "http://127.0.0.1:9/a.apk", 10, "aa", 1);
        List<Response> answers = new ArrayList<>();
        manager.newAction(m.request(app, 0)).enqueue((r, response) -> answers.add(response));
        TestSupport.await("answer", () -> answers.size() == 1);
        // Both custom interceptors ran before the built-in ones, and the second saw status 1 only
        // on the way back.
        assertEquals(List.of("first:null", "second", "second saw status 1"), seen);
    }

    @Test
    public void aRequestWithNoPackageNameEndsInAnInvalidResponseWithTheException() {
        ApkManager manager = m.build((context, request) -> true);
        // An empty package name, sent with action 1.
        AppMeta app = new AppMeta(7, "App", "", "http://127.0.0.1:9/a.apk", 10, "aa", 1);
        List<Response> answers = new ArrayList<>();
        manager.newAction(m.request(app, 1)).enqueue((r, response) -> answers.add(response));
        TestSupport.await("answer", () -> answers.size() == 1);
        assertFalse(answers.get(0).isValid);
        // The exception travels in the response's e field, and only part of its message is
        // matched.
        assertTrue(answers.get(0).e.getMessage().contains("package names is empty"));
        assertEquals(-1, manager.downloader().getId(7));
    }

    @Test
    public void buildingNeedsADatabaseAndANetworkStrategy() {
        m.build((context, request) -> true);
        // With the database missing, then with the strategy missing, build throws; with both set,
        // build succeeds and has a downloader.
        assertThrows(RuntimeException.class, () -> new ApkManager.Builder(m.app).setNetworkStrategy((c, r) -> true).build());
        assertThrows(RuntimeException.class, () -> new ApkManager.Builder(m.app).setDatabase(m.database).build());
        assertNotNull(new ApkManager.Builder(m.app).setDatabase(m.database).setNetworkStrategy((c, r) -> true).build().downloader());
    }

    private Response responseFor(Request request) {
        // Matched by identity, since a Response keeps the Request object that was enqueued.
        return m.responses.stream().filter(r -> r.request == request).findFirst().get();
    }

    private void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Registers the package with Robolectric's shadow package manager, where the query finds
        // it.
        shadowOf(m.app.getPackageManager()).installPackage(info);
    }
}
