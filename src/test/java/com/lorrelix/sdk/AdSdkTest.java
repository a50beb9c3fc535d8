/*
 * Exercises the SDK's PackageManager flow with Robolectric shadows. setUp starts the SDK, records
 * every Response through a global listener, loads a tiny apk, sets a connected wifi network and
 * empties the download folder. Tests then call download, cache or autoAction, wait on the recorded
 * responses, and follow the result through notifications, started activities, dialogs and toasts,
 * registering packages and sending PACKAGE_ADDED broadcasts to drive the steps after a download.
 * The private helpers poll, because downloads and their callbacks finish on other threads.
 */
package com.lorrelix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import com.lorrelix.TestSupport;
import com.lorrelix.TestSupport.RangeServer;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.baselibrary.utils.PrefUtil;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.Utils.BusinessUtil;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.js.ZipContentLoader;
import com.lorrelix.sdk.ad.manager.PackageManager;
import com.lorrelix.sdk.ad.ui.ActionTransActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private static final String TINY = "com.lorrelix.tiny";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from download threads while the tests read it, hence a copy-on-write list.
     */
    private final List<Response> responses = new CopyOnWriteArrayList<>();
    private ShadowApplication shadowApp;
    private ShadowNotificationManager notifications;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        TestSupport.startSdk("key", "secret", "channel");
        PackageManager.get().registerGlobalListener(responses::add);
        shadowApp = shadowOf(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Real apk bytes, so the tiny package's md5 and size in each AppMeta match what the server
        // sends.
        apk = Files.readAllBytes(TestSupport.tinyApk(app.getCacheDir()).toPath());
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // The folder is fixed when the class loads, so earlier tests' apks are still there.
        File[] old = new File(BusinessUtil.DOWNLOAD_DIR).listFiles();
        // Each delete must succeed, and the tests that count files rely on the folder starting
        // empty.
        for (File file : old == null ? new File[0] : old) {
            assertTrue(file.delete());
        }
    }

    @Test
    public void theStartKeepsTheContextTheTopActivityAndTheReceivers() {
        assertSame(app, BadamAdSdk.sContext);
        assertEquals("channel", BadamAdSdk.get(app).sdkChannel());
        assertNotNull(ZipContentLoader.getInstance());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, BadamAdSdk.sTopActivity);
        assertTrue(shadowApp.hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(shadowApp.hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + TINY))));
    }

    @Test
    public void aDownloadIsCheckedInstalledAndCleanedUpThroughItsNotifications() throws Exception {
        try (RangeServer server = new RangeServer(apk, 50)) {
            // good carries the real md5 and the same number, 3, that installPackage later gives
            // the installed package.
            AppMeta good = new AppMeta(10, "Tiny", TINY, server.url("/t.apk"), apk.length, TestSupport.md5(apk), 3);
            // bad is served the same bytes, but its md5 is a literal rather than one computed from
            // them, so the check after download rejects it.
            AppMeta bad = new AppMeta(11, "Bad", "com.example.bad", server.url("/t.apk"), apk.length, "00000000000000000000000000000000", 1);
            // Finished apks are named after their md5 in DOWNLOAD_DIR, so the two metas map to
            // different files.
            File goodFile = new File(BusinessUtil.DOWNLOAD_DIR, good.getMd5() + ".apk");
            File badFile = new File(BusinessUtil.DOWNLOAD_DIR, bad.getMd5() + ".apk");

            PackageManager.get().download(good, "banner");
            await("good downloaded", r -> r.request.appId() == 10 && r.event() == Event.DOWNLOAD_SUCCEED);
            // A checked download opens the installer on the file's URI without any tap.
            Intent installer = nextActivity();
            assertEquals(Uri.fromFile(goodFile), installer.getData());
            // The tap on app 10's notification carries action 1, and handing it to
            // ActionTransActivity opens the installer again.
            Intent tapInstall = tap(10);
            assertEquals(1, tapInstall.getIntExtra("extra_action", 0));
            Robolectric.buildActivity(ActionTransActivity.class, tapInstall).create();
            assertEquals(Uri.fromFile(goodFile), nextActivity().getData());

            PackageManager.get().download(bad, "banner");
            await("bad downloaded", r -> r.request.appId() == 11 && r.event() == Event.DOWNLOAD_SUCCEED);
            // DOWNLOAD_SUCCEED is still reported for bad; the rejection shows only as its file
            // deleted and notification 11 removed, while good's file stays.
            TestSupport.await("bad file deleted", () -> !badFile.exists());
            TestSupport.await("its notification cleared", () -> notifications.getNotification(11) == null);
            assertTrue(goodFile.exists());

            // Registering the package and sending the broadcast marks the app installed: the apk
            // is deleted and the tap switches to action 2, which starts the launcher activity
            // installPackage registered.
            ComponentName main = installPackage(TINY, 3);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + TINY)));
            await("installed", r -> r.event() == Event.INSTALL_SUCCEED);
            TestSupport.await("apk deleted once installed", () -> !goodFile.exists());
            TestSupport.await("open notification", () -> tap(10).getIntExtra("extra_action", 0) == 2);
            Robolectric.buildActivity(ActionTransActivity.class, tap(10)).create();
            TestSupport.await("app opened", () -> {
                Intent next = shadowApp.peekNextStartedActivity();
                return next != null && main.equals(next.getComponent());
            });
        }
    }

    @Test
    public void eachAppsNotificationTapsThroughToItsOwnApp() throws Exception {
        byte[] other = TestSupport.randomBytes(1024);
        try (RangeServer tinyServer = new RangeServer(apk, 10); RangeServer otherServer = new RangeServer(other, 10)) {
            // Two apps are downloaded one after the other, each from its own server and each with
            // a notification keyed by its app id.
            PackageManager.get().download(new AppMeta(1601, "Tiny", TINY, tinyServer.url("/t.apk"), apk.length, TestSupport.md5(apk), 3), "banner");
            await("1601 downloaded", r -> r.request.appId() == 1601 && r.event() == Event.DOWNLOAD_SUCCEED);
            PackageManager.get().download(new AppMeta(1602, "Other", "com.example.other", otherServer.url("/o.apk"), other.length, TestSupport.md5(other), 1), "banner");
            await("1602 downloaded", r -> r.request.appId() == 1602 && r.event() == Event.DOWNLOAD_SUCCEED);
            // Waits on 1602's notification, the later one, before checking both taps.
            TestSupport.await("two install notifications", () -> tap(1602).getIntExtra("extra_action", 0) == 1);
            assertTapped(1601, 1);
            assertTapped(1602, 1);

            // Installing only the tiny package must move 1601's tap to action 2 and leave 1602 at
            // action 1.
            installPackage(TINY, 3);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + TINY)));
            TestSupport.await("1601 opens", () -> tap(1601).getIntExtra("extra_action", 0) == 2);
            assertTapped(1601, 2);
            assertTapped(1602, 1);
        }
    }

    @Test
    public void appsWithNoMd5DownloadToFilesOfTheirOwn() throws Exception {
        try (RangeServer server = new RangeServer(apk, 10)) {
            for (int id = 18; id <= 19; id++) {
                int appId = id;
                // With a null md5 there is no md5 to name the file after, yet the two apps must
                // still land in two separate files; setUp emptied the folder, so the count is
                // exactly 2.
                PackageManager.get().download(new AppMeta(id, "NoMd5", "com.example.nomd5" + id, server.url("/n.apk"), apk.length, null, 1), "pos");
                await("downloaded", r -> r.request.appId() == appId && r.event() == Event.DOWNLOAD_SUCCEED);
            }
            assertEquals(2, new File(BusinessUtil.DOWNLOAD_DIR).listFiles().length);
        }
    }

    private void assertTapped(int appId, int action) {
        // Checks the tap's action and that its meta names the same app, so one app's notification
        // never opens another.
        Intent tapped = tap(appId);
        assertEquals(action, tapped.getIntExtra("extra_action", 0));
        assertEquals(appId, tapped.<AppMeta>getParcelableExtra("extra_meta_data").getAppId());
    }

    @Test
    public void autoActionTakesTheNextStepForEachStatus() throws Exception {
        // 400 KiB gives the pause time to catch the transfer after 16 KiB.
        byte[] body = TestSupport.randomBytes(400 * 1024);
        try (RangeServer server = new RangeServer(body, 30)) {
            AppMeta app = new AppMeta(12, "Big", "com.example.big", server.url("/b.apk"), body.length, TestSupport.md5(body), 2);
            File file = new File(BusinessUtil.DOWNLOAD_DIR, app.getMd5() + ".apk");
            PackageManager pm = PackageManager.get();
            // Each autoAction call picks the step from the app's current status: download first,
            // pause while running, then resume.
            pm.autoAction(app, "pos");
            await("download", r -> r.isValid && r.request.action() == 1);
            TestSupport.await("some bytes", () -> file.length() > 16 * 1024);
            pm.autoAction(app, "pos");
            await("pause", r -> r.isValid && r.event() == Event.PAUSE);
            Notification progress = notifications.getNotification(12);
            // The progress maximum is 100, not the 409600-byte size, so the notification shows a
            // scaled value.
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            pm.autoAction(app, "pos");
            await("resume", r -> r.isValid && r.event() == Event.RESUME);
            await("downloaded", r -> r.event() == Event.DOWNLOAD_SUCCEED);
            // The resume asks from a nonzero offset with no end, such as bytes=20000-.
            assertTrue(server.lastRange.matches("bytes=[1-9][0-9]*-"));
            // A checked download makes the SDK ask for install itself with action 4; clearing the
            // list lets the next wait see only the install that autoAction asks for.
            await("the SDK's own install", r -> r.request.action() == 4);
            responses.clear();
            pm.autoAction(app, "pos");
            await("install", r -> r.request.action() == 4);

            // Once the package is present with the meta's number 2, autoAction opens it with
            // action 64.
            installPackage("com.example.big", 2);
            pm.autoAction(app, "pos");
            await("open", r -> r.isValid && r.request.action() == 64);

            // An app whose download the test expects to fail; after FAILED, the next autoAction
            // retries with action 128.
            AppMeta down = new AppMeta(13, "Down", "com.example.down", "http://127.0.0.1:9/d.apk", 10, "dd", 1);
            pm.autoAction(down, "pos");
            await("failed", r -> r.request.appId() == 13 && r.event() == Event.FAILED);
            pm.autoAction(down, "pos");
            await("retry", r -> r.isValid && r.request.action() == 128);
        }
    }

    @Test
    public void mobileDataAsksBeforeADownloadAndRefusesACacheOrNoNetwork() throws Exception {
        // On connected mobile data a download needs confirmation and a cache is refused.
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // Builds an activity first, so the SDK has a top activity when the dialog is shown.
        Robolectric.buildActivity(Activity.class).setup();
        try (RangeServer server = new RangeServer(apk, 50)) {
            AppMeta meta = new AppMeta(14, "Tiny", TINY, server.url("/t.apk"), apk.length, TestSupport.md5(apk), 3);
            PackageManager.get().download(meta, "pos");
            // The first attempt is answered with an invalid response while the network warning
            // dialog shows; its positive button then runs the download.
            await("refused", r -> r.request.action() == 1 && !r.isValid);
            TestSupport.await("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.network_waring), shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("downloaded on sure", r -> r.event() == Event.DOWNLOAD_SUCCEED);

            // cached's md5 is not the body's, and it is never fetched here, because cache is
            // refused on mobile data with a toast.
            AppMeta cached = new AppMeta(15, "Cached", "com.example.cached", server.url("/t.apk"), apk.length, "15", 1);
            PackageManager.get().cache(cached, "pos");
            await("cache refused", r -> r.request.appId() == 15 && !r.isValid);
            TestSupport.await("toast", () -> app.getString(R.string.please_connect_work).equals(ShadowToast.getTextOfLatestToast()));

            ShadowToast.reset();
            // With the network down, even a plain download is refused with the same toast.
            TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, false);
            PackageManager.get().download(cached, "pos");
            await("offline refused", r -> r.request.appId() == 15 && r.request.action() == 1 && !r.isValid);
            TestSupport.await("toast", () -> app.getString(R.string.please_connect_work).equals(ShadowToast.getTextOfLatestToast()));
            // Only the confirmed download reached the server.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void oppoAndVivoDevicesChooseNativeDialogOrBrowser() throws Exception {
        // Build.MANUFACTURER is final, so it is set by reflection to send the SDK down its
        // maker-specific branch.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        Robolectric.buildActivity(Activity.class).setup();
        try (RangeServer server = new RangeServer(apk, 50)) {
            AppMeta app = new AppMeta(16, "Tiny", TINY, server.url("/t.apk"), apk.length, TestSupport.md5(apk), 3);

            // The weight stored under this key picks the path; this value sends the download URL
            // to a started activity and only queries the app, so the server sees no request.
            PrefUtil.putInt(this.app, "ov_download_weight_ad_OtherShare", 1990000);
            PackageManager.get().download(app, "pos");
            assertEquals(Uri.parse(app.getDownloadUrl()), nextActivity().getData());
            await("queried for the page", r -> r.request.appId() == 16 && r.request.action() == 0);
            assertEquals(0, server.requests.get());

            // This value shows a chooser dialog whose browse button counts down from 5; the native
            // button closes it and downloads in the app.
            PrefUtil.putInt(this.app, "ov_download_weight_ad_OtherShare", 1000100);
            PackageManager.get().download(app, "pos");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView browse = dialog.findViewById(R.id.download_browse);
            TestSupport.await("countdown", () -> browse.getText().toString().equals(this.app.getString(R.string.browse_download_confirm, 5)));
            dialog.findViewById(R.id.download_native).performClick();
            assertFalse(dialog.isShowing());
            await("native download", r -> r.request.appId() == 16 && r.event() == Event.DOWNLOAD_SUCCEED);
            // Cancelling the dialog and waiting past the countdown must start no activity for the
            // download URL.
            PackageManager.get().download(app, "pos");
            ShadowDialog.getLatestDialog().cancel();
            TestSupport.settle(5500);
            for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
                assertNotEquals("no browser once the dialog is closed", Uri.parse(app.getDownloadUrl()), started.getData());
            }

            responses.clear();
            // This value skips the dialog and starts a native download at once; clearing first
            // keeps earlier responses from matching.
            PrefUtil.putInt(this.app, "ov_download_weight_ad_OtherShare", 1000001);
            AppMeta other = new AppMeta(17, "Other", "com.example.other", server.url("/t.apk"), apk.length, "17", 1);
            PackageManager.get().download(other, "pos");
            await("silent native download", r -> r.request.appId() == 17 && r.event() == Event.DOWNLOAD);
        }
    }

    private void await(String what, Predicate<Response> match) {
        // Polls the recorded responses until one matches or TestSupport.await gives up.
        TestSupport.await(what, () -> responses.stream().anyMatch(match));
    }

    private Intent nextActivity() {
        // Peeks until an activity start is recorded, then removes it, so the next call sees the
        // one after.
        TestSupport.await("an activity started", () -> shadowApp.peekNextStartedActivity() != null);
        return shadowApp.getNextStartedActivity();
    }

    private Intent tap(int id) {
        Notification notification = notifications.getNotification(id);
        // Falls back to an empty Intent, whose getIntExtra returns the default 0, so a poll on a
        // notification not yet posted keeps waiting instead of throwing.
        return notification == null || notification.contentIntent == null ? new Intent() : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Registers the package with its version, a Main activity and a MAIN/LAUNCHER filter, so a
     * launch intent for the package resolves to that component, which is returned for comparison.
     */
    private ComponentName installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }
}
