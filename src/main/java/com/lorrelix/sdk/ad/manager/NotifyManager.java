/*
 * Shows download progress in the system notification bar, one notification per app, with the app
 * id as the notification id. onChanged turns each status into a progress update, an install
 * prompt, an open prompt or a removal, and skips cache fetches. Builders are kept per app id so
 * progress updates reuse one notification, while the install step starts a fresh builder.
 */
package com.lorrelix.sdk.ad.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.manager.Action;
import com.lorrelix.apkmanager.manager.Status;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.ui.ActionTransActivity;

public class NotifyManager implements StatusChangedListener {

    /**
     * Read when the object is built, so BadamAdSdk.sContext must be set before construction or the
     * constructor fails.
     */
    private Context mContext = BadamAdSdk.sContext;
    private NotificationManager mNm;
    private SparseArray<NotificationCompat.Builder> mCachedBuilder;

    public NotifyManager() {
        mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onChanged(Response response) {
        RequestProtocol request = response.request;
        AppMeta meta = (AppMeta) request.model();
        int action = request.action();
        Action act = ConvertUtils.actionConvert(action);

        Status status = ConvertUtils.statusConvert(response.status());
        DownloadInfo info = response.info();
        // Without download info the bar shows 0 percent.
        int percent = info == null ? 0 : info.getPercent();
        // Cache fetches and requests with no action code never show a notification.
        if (act == Action.CACHE || action <= 0) {
            return;
        }

        if (status == Status.DOWNLOADING) {
            updateProgress(meta, percent);

        } else if (status == Status.DOWNLOADED) {
            changeToInstall(meta);

        } else if (status == Status.INSTALLED) {
            changeToOpen(meta);

        } else {
            // Only a valid delete or cancel removes the notification; other statuses, such as a
            // pause, leave it as it was.
            if (response.isValid && (act == Action.DELETE || act == Action.CANCEL)) {
                mNm.cancel(request.appId());
            }
        }
    }

    private void updateProgress(AppMeta meta, int percent) {

        // With a maximum of 100 the percent is used as is: 45 fills the bar to 45 percent.
        NotificationCompat.Builder builder = getBuilder(meta, false)
                .setProgress(100, percent, false);

        mNm.notify(meta.getAppId(), builder.build());

    }

    private void changeToOpen(AppMeta meta) {
        Intent target = ActionTransActivity.launcher(BadamAdSdk.sContext, meta, "notification");
        if (target == null) {
            return;
        }
        // The app id as request code gives each app its own PendingIntent, and FLAG_UPDATE_CURRENT
        // puts the latest intent's extras into an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, meta.getAppId(),
                target,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getBuilder(meta, false)
                .setContentIntent(pendingIntent);

        mNm.notify(meta.getAppId(), builder.build());
    }

    private void changeToInstall(AppMeta meta) {
        Intent install = ActionTransActivity.install(BadamAdSdk.sContext, meta, "notification");
        android.content.pm.PackageManager packageManager = mContext.getPackageManager();
        ComponentName componentName = install.resolveActivity(packageManager);
        // When no activity can handle the install intent, the notification is left unchanged.
        if (componentName == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, meta.getAppId(),
                install,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // needCreate drops the cached builder, so the download's progress bar is not carried into
        // the install notification; changeToOpen then reuses this builder and swaps only the
        // content intent.
        NotificationCompat.Builder builder = getBuilder(meta, true)
                .setContentIntent(pendingIntent);

        mNm.notify(meta.getAppId(), builder.build());
    }

    private NotificationCompat.Builder getBuilder(AppMeta meta, boolean needCreate) {
        if (mCachedBuilder == null) {
            mCachedBuilder = new SparseArray<>();
        }

        NotificationCompat.Builder builder = mCachedBuilder.get(meta.getAppId());
        if (builder == null || needCreate) {
            builder = new NotificationCompat.Builder(BadamAdSdk.sContext)
                    .setSmallIcon(R.drawable.ic_app_center_launcher)
                    .setContentTitle(meta.getAppName())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(System.currentTimeMillis());
            mCachedBuilder.put(meta.getAppId(), builder);
        }

        return builder;
    }
}
