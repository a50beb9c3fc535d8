/*
 * Runs the path a host app takes: @Config installs ExampleHostApp, whose onCreate sets up the SDK
 * before the test body runs, and the test then opens the web screen through WebBrowseActivity's
 * static starter. It finds the WebView inside the tagged fragment, waits for it to load the page,
 * and prints one summary line with the channel, title, URL, content size and the loader's first
 * entry log line.
 */
package com.lorrelix.example;

import android.content.Intent;
import android.widget.TextView;

import com.lorrelix.TestSupport;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.js.JsBindManager;
import com.lorrelix.sdk.ad.js.ZipContentLoader;
import com.lorrelix.sdk.ad.ui.WebBrowseActivity;
import com.lorrelix.sdk.ad.ui.WebBrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK in Robolectric as ExampleHostApp does, then opens the web screen on the bundled
 * page. TestSupport, loaded here, keeps every connection on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.class)
public class ExampleStart {
    @Test
    public void startTheSdkAndShowTheBundledPage() {
        ExampleHostApp app = (ExampleHostApp) RuntimeEnvironment.getApplication();
        String page = JsBindManager.FAKE_PREFIX_URL + "index.html";
        WebBrowseActivity.startWebView(app, page, "Ads", true, true);
        // Under Robolectric the starter only records an intent, so the activity is built from it
        // here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebBrowseActivity activity = Robolectric.buildActivity(WebBrowseActivity.class, intent).setup().get();
        WebBrowseFragment fragment = (WebBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("web_browse_fragment");
        ShadowWebView web = shadowOf((android.webkit.WebView) fragment.getWebView().getView());
        // Polled, so a load that happens after setup returns is still seen.
        TestSupport.await("the bundled page", () -> page.equals(web.getLastLoadedUrl()));

        String html = new String(ZipContentLoader.getInstance().getContent("index.html").getContent());
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        // The loader's first log line that starts with get entry, or an empty string when there is
        // none.
        String source = ShadowLog.getLogsForTag(ZipContentLoader.TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("get entry")).findFirst().orElse("");
        System.out.println("SDK started for channel " + BadamAdSdk.get(app).sdkChannel()
                + "; web screen \"" + title + "\" shows " + web.getLastLoadedUrl() + " (" + html.length() + " bytes; " + source + ")");
        // Building the activity is enough for the SDK to hold it as the top activity.
        assertSame(activity, BadamAdSdk.sTopActivity);
        assertTrue(html.contains("js_bind_object.setJsLoadOk()"));
    }
}
