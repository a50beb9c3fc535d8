/*
 * Holds the SDK's process-wide state: get() builds one instance that stores the application
 * Context in sContext, and init() starts the rest of the SDK on it. init records the channel,
 * tracks the resumed activity through lifecycle callbacks, starts statistics and the zip loader,
 * and registers receivers for connectivity and package broadcasts. get() must run before anything
 * reads sContext, and every init() call registers another callback and two more receivers.
 */
package com.lorrelix.sdk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lorrelix.apkmanager.manager.PackageReceiver;
import com.lorrelix.baselibrary.adapter.ActivityLifeAdapter;
import com.lorrelix.sdk.ad.js.ZipContentLoader;
import com.lorrelix.sdk.ad.receiver.NetworkChangeReceiver;
import com.lorrelix.sdk.statistic.BadamStatistics;

/**
 * The SDK's start. The host app calls, from its Application:
 * {@code BadamAdSdk.get(this).init(appKey, appSecret, channel);}
 */
public class BadamAdSdk {

    public static Context sContext;
    /**
     * The resumed activity, or null when none of the host's activities is resumed.
     */
    public static Activity sTopActivity;

    private static BadamAdSdk sInstance;

    private String mChannel;

    /**
     * Synchronized so two threads cannot both build an instance; the context given on later calls
     * is ignored.
     */
    public static synchronized BadamAdSdk get(Context context) {
        if (sInstance == null) {
            sInstance = new BadamAdSdk(context);
        }
        return sInstance;
    }

    private BadamAdSdk(Context context) {
        // The application context is stored rather than the caller's, so this static field never
        // holds an Activity.
        sContext = context.getApplicationContext();
    }

    /**
     * Starts statistics with the app key, secret and channel, the H5 zip loader, and the receivers
     * for connectivity changes and package broadcasts.
     */
    public void init(String appKey, String appSecret, String channel) {
        mChannel = channel;
        ((Application) sContext).registerActivityLifecycleCallbacks(new ActivityLifeAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                sTopActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only if the paused activity is the one recorded, so a pause that arrives
                // after another activity's resume keeps the newer one.
                if (sTopActivity == activity) sTopActivity = null;
            }
        });
        BadamStatistics.get(sContext).init(appKey, appSecret, channel);
        ZipContentLoader.initLoader(sContext);

        sContext.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        packageFilter.addDataScheme("package");
        sContext.registerReceiver(new PackageReceiver(), packageFilter);
    }

    public String sdkChannel() {
        // Null until init() has run.
        return mChannel;
    }
}
