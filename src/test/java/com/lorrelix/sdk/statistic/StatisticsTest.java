/*
 * Robolectric tests run the SDK's statistics against a StatsServer on loopback. start() launches
 * the server and the SDK. Events come from PackageManager downloads and Statistics.onJsEvent, and
 * their rows are counted through CacheDao. Each test awaits an upload right after an activity is
 * destroyed. The server's clock runs CLOCK_OFFSET seconds ahead, so timestamps that match
 * server.now() show the SDK took its time from the server and not from the device.
 */
package com.lorrelix.sdk.statistic;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.lorrelix.TestSupport;
import com.lorrelix.TestSupport.RangeServer;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.manager.PackageManager;
import com.lorrelix.sdk.statis.Statistics;
import com.lorrelix.stubs.StatsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Seconds, because StatsServer adds it to its clock in seconds; 100000 s is about 27.8 hours,
     * far outside the 5-second deltas checked below.
     */
    private static final long CLOCK_OFFSET = 100000;
    private final Application app = RuntimeEnvironment.getApplication();
    private StatsServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void start(String secret) throws Exception {
        // The server always checks signs with "secret" while the SDK gets the argument, so
        // start("wrong") makes every upload's sign mismatch; port 0 takes a free port, and a null
        // zip makes .zip requests answer 404.
        server = new StatsServer(0, "secret", null, CLOCK_OFFSET);
        System.setProperty("lorrelix.stats.url", server.baseUrl());
        TestSupport.startSdk("key", secret, "channel");
        // the server's clock arrives in the background
        TestSupport.settle(500);
    }

    /**
     * Wraps the DAO's checked exception so the count can be read inside await lambdas.
     */
    private int cached() {
        try {
            return new CacheDao(app).queryAll().size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void downloadAndPageEventsAreCachedThenUploadedSignedOnAFlush() throws Exception {
        start("secret");
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        byte[] body = TestSupport.randomBytes(2000);
        List<Event> events = new ArrayList<>();
        PackageManager.get().registerGlobalListener(response -> events.add(response.event()));
        try (RangeServer files = new RangeServer(body, 50)) {
            PackageManager.get().download(new AppMeta(30, "A", "com.example.a", files.url("/a.apk"), body.length, TestSupport.md5(body), 1), "banner");
            TestSupport.await("downloaded", () -> events.contains(Event.DOWNLOAD_SUCCEED));
        }
        Statistics.onJsEvent("page", "click", "ad1");
        Statistics.onJsEvent("page_map", Map.of("shown", "ad2"));
        // download, download_succeed, their forms by app and by pos, and the two page events
        TestSupport.await("events cached", () -> cached() == 8);

        // Setting up and destroying an activity is the only step between caching and the awaited
        // upload, so it is what triggers the flush here.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        TestSupport.await("upload", () -> server.accepted().size() == 1);
        Map<String, String> form = server.accepted().get(0);
        assertEquals("key", form.get("appkey"));
        assertEquals("channel", form.get("channel"));
        // A delta of 5 seconds passes only if the timestamp came from the server's offset clock;
        // the device clock would miss by about 100000.
        assertEquals(server.now(), Long.parseLong(form.get("timestamp")), 5);
        JsonArray uploaded = new Gson().fromJson(form.get("events"), JsonArray.class);
        List<String> ids = new ArrayList<>();
        for (JsonElement event : uploaded) {
            ids.add(event.getAsJsonObject().get("event_id").getAsString());
            assertEquals(server.now(), event.getAsJsonObject().get("timestamp").getAsLong(), 5);
        }
        assertTrue(ids.containsAll(List.of("download", "download_succeed", "report_appid_forms", "report_pos", "page", "page_map")));
        assertTrue(form.get("events").contains("\"click\":\"ad1\"") && form.get("events").contains("\"shown\":\"ad2\""));
        // The server accepts first and the cache empties afterwards, so this is awaited after the
        // upload checks.
        TestSupport.await("cache emptied", () -> cached() == 0);
    }

    @Test
    public void aWrongSecretIsRefusedAndTheEventsStay() throws Exception {
        start("wrong");
        Statistics.onJsEvent("page", "click", "ad1");
        TestSupport.await("event cached", () -> cached() == 1);
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // A fixed wait instead of an await, since the expected outcome is that nothing happens: a
        // refused sign (result 1) must leave the event cached.
        TestSupport.settle(1000);
        assertTrue(server.accepted().isEmpty());
        assertEquals(1, cached());
    }

    @Test
    public void anEmptyKeyThrowsOrInDebugShowsAToast() throws Exception {
        // Resetting the singleton makes the next get(app) build a fresh instance; the second reset
        // drops the one whose init threw, so debug mode is set on a new instance.
        TestSupport.clearStatic(BadamStatistics.class, "instance");
        assertThrows(RuntimeException.class, () -> BadamStatistics.get(app).init("", "secret", "channel"));
        TestSupport.clearStatic(BadamStatistics.class, "instance");
        BadamStatistics statistics = BadamStatistics.get(app);
        statistics.debug(true);
        statistics.init("", "secret", "channel");
        TestSupport.await("toast", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("appkey"));
    }
}
