/*
 * Tests the web screen: WebBrowseActivity hosts a WebBrowseFragment whose WebView loads pages
 * through ZipContentLoader and talks to the page through the JsBindManager bridge. Tests open the
 * activity from the intent its static starter records, wait for the shadow WebView to load, then
 * drive the bridge, the WebViewClient and pull-to-refresh directly. Content comes from the bundled
 * assets, or from a StatsServer when the content-URL system property points at it, and the
 * loader's log lines under its tag show which source served it. Scripts pushed to the page are
 * captured by running the main looper one task at a time.
 */
package com.lorrelix.sdk;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorrelix.TestSupport;
import com.lorrelix.TestSupport.RangeServer;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.js.JsBindManager;
import com.lorrelix.sdk.ad.js.ZipContentLoader;
import com.lorrelix.sdk.ad.ui.WebBrowseActivity;
import com.lorrelix.sdk.ad.ui.WebBrowseFragment;
import com.lorrelix.stubs.StatsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowseTest {
    private static final String PAGE = JsBindManager.FAKE_PREFIX_URL + "index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Scripts the page received, in order and with no consecutive repeats, appended by
     * awaitScript.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    private StatsServer server;

    @After
    public void tearDown() {
        // Clears the content URL so later tests use the bundled page again, and stops any server
        // still running.
        System.clearProperty("lorrelix.h5.url");
        if (server != null) server.stop();
    }

    private WebBrowseActivity open(String url, String title, boolean goBack) {
        WebBrowseActivity.startWebView(app, url, title, true, goBack);
        // Under Robolectric the starter only records an intent, so the activity is built from it
        // here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(WebBrowseActivity.class, intent).setup().get();
    }

    private static WebBrowseFragment fragment(WebBrowseActivity activity) {
        return (WebBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("web_browse_fragment");
    }

    private static ShadowWebView web(WebBrowseActivity activity) {
        return shadowOf((android.webkit.WebView) fragment(activity).getWebView().getView());
    }

    /**
     * Starts the SDK before opening, then waits until the WebView's last load is the page URL.
     */
    private WebBrowseActivity openPage() throws Exception {
        TestSupport.startSdk("key", "secret", "channel");
        WebBrowseActivity activity = open(PAGE, "Ads", true);
        TestSupport.await("page loaded", () -> PAGE.equals(web(activity).getLastLoadedUrl()));
        return activity;
    }

    /**
     * True if any loader log line contains the text; tests reset the log first when only later
     * lines should count.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogsForTag(ZipContentLoader.TAG).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Runs the main looper one task at a time, keeping each script the page is sent.
     */
    private void awaitScript(String what, WebBrowseActivity activity, Predicate<String> match) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 15-second limit is checked only while the looper is idle, so a busy looper keeps
        // running tasks past it.
        long end = System.currentTimeMillis() + 15000;
        while (scripts.stream().noneMatch(match)) {
            if (looper.isIdle()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(10);
            } else {
                // One task at a time, so a script that a later task replaces is still seen before
                // it is overwritten.
                looper.runOneTask();
            }
            String last = web(activity).getLastEvaluatedJavascript();
            // Kept only when it differs from the last kept script, so the same script pushed twice
            // in a row is recorded once.
            if (last != null && (scripts.isEmpty() || !last.equals(scripts.get(scripts.size() - 1)))) scripts.add(last);
        }
        Thread.sleep(50);
    }

    @Test
    public void theBundledPageComesFromTheAssetsWhenNoServerAnswers() throws Exception {
        WebBrowseActivity activity = openPage();
        // No server is set here, so the content, which calls setJsLoadOk, is read from the assets.
        assertTrue(new String(ZipContentLoader.getInstance().getContent("index.html").getContent()).contains("js_bind_object.setJsLoadOk()"));
        assertTrue(logged("get entry index.html from assets success"));
        // The fragment's JsBindManager is the object registered as js_bind_object.
        assertSame(fragment(activity).getJsBindManager(), web(activity).getJavascriptInterface("js_bind_object"));
        assertEquals("Ads", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Mixed content is never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((android.webkit.WebView) fragment(activity).getWebView().getView()).getSettings().getMixedContentMode());
    }

    @Test
    public void theStandInServesThePageThenItsExternalCopyServesAPullToRefresh() throws Exception {
        // Copies the bundled zip out so a StatsServer can serve it at the configured URL.
        File zip = new File(app.getCacheDir(), "webs.zip");
        try (InputStream in = app.getAssets().open("webs.zip")) {
            Files.copy(in, zip.toPath());
        }
        server = new StatsServer(0, "secret", zip, 0);
        String url = server.baseUrl() + "/h5/dist-acsdk.zip";
        System.setProperty("lorrelix.h5.url", url);
        WebBrowseActivity activity = openPage();
        assertNotNull(ZipContentLoader.getInstance().getContent(""));
        assertTrue(logged("from http success"));

        // With the server gone, pull-to-refresh must reload from the copy stored outside the
        // assets.
        server.stop();
        server = null;
        ShadowLog.reset();
        fragment(activity).onRefresh();
        TestSupport.await("reloaded from the external copy", () -> logged("load from external store success"));
        // That copy is named from the full URL's hashCode, so a different URL gets a different
        // file.
        assertTrue(new File(app.getFilesDir(), "zipcache_" + url.hashCode() + ".dat").isFile());
    }

    @Test
    public void aZipWithDataDescriptorsIsServedAndACorruptOneFallsBack() throws Exception {
        File zip = new File(app.getCacheDir(), "descriptors.zip");
        // ZipOutputStream's default deflated entries put their sizes and CRC in a data descriptor
        // after the data, not in the local header.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>descriptors</p>".getBytes());
        }
        server = new StatsServer(0, "secret", zip, 0);
        System.setProperty("lorrelix.h5.url", server.baseUrl() + "/h5/dist-acsdk.zip");
        WebBrowseActivity activity = openPage();
        assertEquals("<p>descriptors</p>", new String(ZipContentLoader.getInstance().getContent("index.html").getContent()));

        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The entry's header takes 40 bytes: the cut falls inside its deflated data.
        Files.write(zip.toPath(), Arrays.copyOf(bytes, 45));
        ShadowLog.reset();
        fragment(activity).onRefresh();
        // The refresh falls back to the stored copy, so the earlier content is still served.
        TestSupport.await("the corrupt zip falls back", () -> logged("load from external store success"));
        assertEquals("<p>descriptors</p>", new String(ZipContentLoader.getInstance().getContent("index.html").getContent()));
    }

    @Test
    public void titleModesAndBackThroughHistoryUnlessThePageForbids() throws Exception {
        WebBrowseActivity activity = openPage();
        // An empty title shows empty text, while a single space hides the whole title bar.
        WebBrowseActivity untitled = open(PAGE, "", true);
        assertEquals("", ((TextView) untitled.findViewById(R.id.title)).getText().toString());
        WebBrowseActivity hidden = open(PAGE, " ", true);
        assertEquals(View.GONE, hidden.findViewById(R.id.title_container).getVisibility());
        // An intent with an empty url makes setup throw.
        Intent empty = new Intent(app, WebBrowseActivity.class).putExtra("url", "");
        assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(WebBrowseActivity.class, empty).setup());
        WebBrowseActivity.startWebView(app, PAGE, "Ads", true, true);
        // Recreating the activity must not add a second fragment.
        WebBrowseActivity recreated = Robolectric.buildActivity(WebBrowseActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate().get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());

        // Back goes through WebView history when it can; otherwise the bridge's setCanBackFinished
        // decides whether back finishes the activity.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        JsBindManager bridge = fragment(activity).getJsBindManager();
        bridge.setCanBackFinished(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        bridge.setCanBackFinished(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theErrorViewRetriesAndThePageControlsProgressAndPullToRefresh() throws Exception {
        WebBrowseActivity activity = openPage();
        View error = activity.findViewById(R.id.error_container);
        View progress = activity.findViewById(R.id.loading_progress_bar);
        android.webkit.WebView view = (android.webkit.WebView) fragment(activity).getWebView().getView();
        // Feeds a load error to the client, which shows the error view.
        web(activity).getWebViewClient().onReceivedError(view, -2, "offline", PAGE);
        TestSupport.await("error shown", () -> error.getVisibility() == View.VISIBLE);
        // A successful load is fed before the click, so the retry ends with the error view hidden
        // and progress visible.
        web(activity).performSuccessfulPageLoadClientCallbacks();
        error.performClick();
        TestSupport.await("error hidden on reload", () -> error.getVisibility() == View.GONE && progress.getVisibility() == View.VISIBLE);

        JsBindManager bridge = fragment(activity).getJsBindManager();
        // hideProgress leaves the bar INVISIBLE, keeping its space, rather than GONE.
        bridge.hideProgress();
        TestSupport.await("progress hidden", () -> progress.getVisibility() == View.INVISIBLE);
        bridge.showProgress();
        TestSupport.await("progress shown", () -> progress.getVisibility() == View.VISIBLE);
        // allowPullRefresh takes the strings true and false and enables or disables the refresh
        // layout.
        bridge.allowPullRefresh("false");
        assertFalse(activity.findViewById(R.id.refresh_layout).isEnabled());
        bridge.allowPullRefresh("true");
        assertTrue(activity.findViewById(R.id.refresh_layout).isEnabled());
    }

    @Test
    public void theBridgeAnswersAndActs() throws Exception {
        WebBrowseActivity activity = openPage();
        // The network type the bridge reports comes from the wifi connection set here.
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        JsBindManager bridge = fragment(activity).getJsBindManager();
        assertEquals("channel", bridge.sdkChannel());
        assertEquals(AppUtils.getUUID(app), bridge.uuid());
        assertEquals(bridge.uuid(), bridge.getUUID());
        assertEquals(Build.MODEL, bridge.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, bridge.getSystemVersion());
        assertEquals("wifi", bridge.getNetworkType());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, bridge.getVersionCode());
        assertTrue(bridge.isInstalled(app.getPackageName()));
        assertFalse(bridge.isInstalled("com.example.absent"));
        assertNotNull(bridge.getIMEI());
        assertNotNull(bridge.getOperator());

        // clipboard puts the text on the primary clip.
        bridge.clipboard("code", "ABC123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // startNewWebView passes the URL and go_back through the started intent's extras.
        bridge.startNewWebView(PAGE + "?second", "Second", false, false);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PAGE + "?second", next.getStringExtra("url"));
        assertFalse(next.getBooleanExtra("go_back", true));

        // Both reportEvent forms, separate fields or a JSON map, store a row in the local
        // statistics database; the rows are polled because the writes finish later.
        bridge.reportEvent("page", "click", "ad1");
        bridge.reportEvent("page_map", "{\"shown\":\"ad2\"}");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("badam_statistics").getPath(), null, 0);
        TestSupport.await("page events cached", () -> {
            try (Cursor c = db.rawQuery("select msg from statistics where event in ('page', 'page_map')", null)) {
                return c.getCount() == 2;
            }
        });

        // reloadPage is called from a background thread: right after it returns the WebView still
        // shows the old page, and the new URL loads later on the UI thread.
        Thread page = new Thread(() -> bridge.reloadPage("http://127.0.0.1:9/next"));
        page.start();
        page.join();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        TestSupport.await("loaded on the UI thread", () -> "http://127.0.0.1:9/next".equals(web(activity).getLastLoadedUrl()));

        bridge.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStatusProgressAndNetworkArePushedToThePage() throws Exception {
        WebBrowseActivity activity = openPage();
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        JsBindManager bridge = fragment(activity).getJsBindManager();
        byte[] body = TestSupport.randomBytes(300 * 1024);
        try (RangeServer files = new RangeServer(body, 30)) {
            Gson gson = new Gson();
            // The bridge takes apps as Gson JSON of AppMeta.
            String json = gson.toJson(new AppMeta(40, "Pushed", "com.example.pushed", files.url("/p.apk"), body.length, TestSupport.md5(body), 1));
            bridge.query(json);
            TestSupport.settle(300);
            // Before setJsLoadOk nothing is pushed to the page, even for a query.
            assertNull("nothing is pushed before the page says it is ready", web(activity).getLastEvaluatedJavascript());

            bridge.setJsLoadOk();
            bridge.query(json);
            // After it, a query pushes onStatusChanged with the app JSON and status 0.
            awaitScript("status", activity, s -> s.startsWith("javascript:onStatusChanged('{") && s.contains("\"appId\":40") && s.endsWith("','0');"));
            bridge.autoAction(json, "pos");
            // Progress is pushed as onDownloading, whose last argument is the 307200-byte total,
            // and completion as status 6.
            awaitScript("progress", activity, s -> s.startsWith("javascript:onDownloading(") && s.endsWith("','" + body.length + "');"));
            awaitScript("downloaded", activity, s -> s.contains("\"appId\":40") && s.endsWith("','6');"));

            String cached = gson.toJson(new AppMeta(41, "Cached", "com.example.cached", files.url("/p.apk"), body.length, "41", 1));
            bridge.query(cached);
            awaitScript("cached app's status", activity, s -> s.contains("\"appId\":41") && s.endsWith("','0');"));
            // Cleared so the check below sees only the scripts pushed after cancel.
            scripts.clear();
            // cancel on this app, whose md5 is not the body's, must end in status 6 without any
            // onDownloading push.
            bridge.cancel(cached, "pos");
            awaitScript("cached", activity, s -> s.contains("\"appId\":41") && s.endsWith("','6');"));
            assertFalse(scripts.stream().anyMatch(s -> s.startsWith("javascript:onDownloading(")));
        }
        // A connectivity broadcast pushes onNetworkStatusChanged to the page with the current
        // type, wifi.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitScript("network", activity, s -> s.equals("javascript:onNetworkStatusChanged('wifi');"));
    }
}
