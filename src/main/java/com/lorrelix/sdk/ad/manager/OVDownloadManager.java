/*
 * Decides, on devices BusinessUtil reports as OV, how an ad app download is carried out: left to
 * the normal download, offered in a dialog, or handed to the browser. PackageManager.download
 * calls tryOVSolution first and queues its own download only when that returns false. getType
 * picks the mode once per switch weight and keeps it in preferences. showDialog runs a countdown
 * that falls through to browseDownload. browseDownload records the app so that the PackageListener
 * callback onInstalled can report a later install, which makes the map of browser-sent packages
 * state shared by tryOVSolution, browseDownload and onInstalled on the single instance.
 */
package com.lorrelix.sdk.ad.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.apkmanager.core.PackageListener;
import com.lorrelix.apkmanager.manager.PackageReceiver;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.PrefUtil;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.Utils.BusinessUtil;
import com.lorrelix.sdk.ad.Utils.SwitchUtils;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.statis.Statistics;

import java.util.Timer;
import java.util.TimerTask;

public class OVDownloadManager implements PackageListener {

    /**
     * Application context, so the instance can outlive the caller's Activity; this is why
     * browseDownload has to add FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;

    private static OVDownloadManager MANAGER;

    /**
     * Preference key for the switch weight the stored mode was computed from; a different weight
     * makes getType choose again.
     */
    private static final String LAST_RATE_WEIGHT = "ov_download_last_rate_weight";

    /**
     * A/B 测试下载类型
     * 共分三种，1、纯静默下载(native)，2、弹窗选择是否跳转浏览器(dialog)，3、纯浏览器跳转(browse)
     */
    private static final String AB_TEST_TYPE = "ov_download_ab_test_type";
    /**
     * Keyed by package-name hash and valued by app id; holds the apps sent to the browser so
     * onInstalled can report their install. An absent key reads as 0.
     */
    private SparseIntArray mDownloadPackageIds;

    /**
     * Creates the instance on the first call; later calls ignore the context argument.
     */
    public static OVDownloadManager get(Context context) {
        if (MANAGER == null) {
            MANAGER = new OVDownloadManager(context);
        }
        return MANAGER;
    }

    private OVDownloadManager(Context context) {
        mContext = context.getApplicationContext();
        mDownloadPackageIds = new SparseIntArray();
        // Registers this instance with PackageReceiver so the PackageListener callbacks below
        // receive package events.
        PackageReceiver.register(hashCode(), this);
    }

    /**
     * Returns true when this class has taken over the download (dialog shown or browser opened).
     * Returns false when the caller should download normally: on non-OV devices, in mode 1, when
     * there is no top Activity, and on any exception.
     */
    public boolean tryOVSolution(final AppMeta meta, final String pos) {
        if (!BusinessUtil.isOVDevice()) {
            return false;
        }
        boolean result = false;
        try {
            // Clears an earlier browser record for this package, so an install is reported only if
            // this attempt takes the browser path.
            mDownloadPackageIds.delete(meta.getPackageName().hashCode());
            int type = getType();
            if (type == 1) {
                // 静默，不做任何处理
                Statistics.reportOvDownload("dialog", "native");
            } else if (type == 2) {
                // 弹出是否跳转对话框
                if (BadamAdSdk.sTopActivity != null) {
                    Statistics.reportOvDownload("dialog", "dialog");
                    showDialog(BadamAdSdk.sTopActivity, meta, pos);
                    result = true;
                } else {
                    // With no Activity to host the dialog, mode 2 falls back to the normal
                    // download and is reported as native.
                    Statistics.reportOvDownload("dialog", "native");
                }
            } else if (type == 3) {
                // 浏览器下载
                Statistics.reportOvDownload("dialog", "browse");
                browseDownload(meta);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取下载方式（A/B 测试）
     * 返回 1、纯静默下载，2、弹窗选择是否跳转浏览器，3、纯浏览器跳转
     */
    private int getType() {
        // Weight from the remote switch; the code below reads it as three two-digit decimal
        // fields, one per mode.
        int weight = SwitchUtils.getInstance(BadamAdSdk.sContext).getWeight("ov_download_weight_ad_OtherShare");
        // 0 means no weight has been stored yet, or the stored weight was 0.
        int last = PrefUtil.getInt(BadamAdSdk.sContext, LAST_RATE_WEIGHT);
        // With no weight now or before, the normal download is chosen and preferences are left
        // untouched.
        if (weight == 0 && last == 0) {
            return 1;
        }
        // The mode is recomputed only when the weight changes; otherwise the stored AB_TEST_TYPE
        // is returned as it is.
        if (last == 0 || last != weight) {
            PrefUtil.putInt(BadamAdSdk.sContext, LAST_RATE_WEIGHT, weight);

            // Clamping makes the string at least seven digits long, so the substrings below cannot
            // fail; 1000000 gives all three weights 0.
            if (weight < 1000000) {
                weight = 1000000;
            }
            // Example: 1203050 reads as browse 20 (digits 1-2), dialog 30 (digits 3-4) and native
            // 50 (digit 5 onward), total 100.
            String weightStr = "" + weight;

            int total = 0;
            //纯默默下载(默认)
            int nativeDownloadWeight = Integer.parseInt(weightStr.substring(5));
            total += nativeDownloadWeight;
            //弹窗提示，并后话跳转
            int dialogDownloadWeight = Integer.parseInt(weightStr.substring(3, 5));
            total += dialogDownloadWeight;
            //纯跳转
            int browseDownloadWeight = Integer.parseInt(weightStr.substring(1, 3));
            total += browseDownloadWeight;

            // Weights that are all zero leave the native download
            int random = total == 0 ? 0 : Math.abs(AppUtils.getUUID(BadamAdSdk.sContext).hashCode()) % total;
            // The bucket comes from the device UUID hash, so a device lands on the same mode for
            // the same weights. With 50/30/20, random 0-49 gives 1, 50-79 gives 2 and 80-99 gives
            // 3.
            int ret = 1;
            if (random < nativeDownloadWeight) {
                ret = 1;
            } else if (random < (nativeDownloadWeight + dialogDownloadWeight)) {
                ret = 2;
            } else if (random < (nativeDownloadWeight + dialogDownloadWeight + browseDownloadWeight)) {
                ret = 3;
            }
            // Stored so that later calls with an unchanged weight return this mode without
            // recomputing.
            PrefUtil.putInt(BadamAdSdk.sContext, AB_TEST_TYPE, ret);
        }
        return PrefUtil.getInt(BadamAdSdk.sContext, AB_TEST_TYPE);
    }

    /**
     * Shows the browser-or-native choice in the given Activity; if the user does nothing, a
     * countdown chooses the browser.
     */
    private void showDialog(Activity activity, final AppMeta meta, final String pos) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_browse_download, null, false);
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();

        ImageView close = view.findViewById(R.id.close);
        final TextView downloadBrowse = view.findViewById(R.id.download_browse);
        final TextView downloadNative = view.findViewById(R.id.download_native);

        final Timer timer = new Timer();
        // Bound to the calling thread's Looper, so ticks from the Timer thread update the views on
        // that thread; the caller must therefore be on a thread with a Looper.
        Handler handler = new Handler();
        final String format = activity.getString(R.string.browse_download_confirm);
        final TimerTask task = new TimerTask() {
            // The task runs once at once and then every second. The label shows 5, 4 and so on,
            // and at 0, about five seconds in, the dialog closes and the browser download starts.
            private int total = 6;
            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                total--;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadBrowse.setText(String.format(format, total));
                        if (total <= 0) {
                            timer.cancel();
                            dialog.dismiss();
                            browseDownload(meta);
                        }
                    }
                });
            }
        };
        // Browser choice: reports the click, opens the browser and stops the countdown so it
        // cannot start a second browser download.
        downloadBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.reportOvDownload("click_browse", meta.getAppId() + "");
                dialog.dismiss();
                browseDownload(meta);
                timer.cancel();
                PackageManager.get().enableCallback(meta);
            }
        });
        downloadNative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                timer.cancel();
                // needOV false keeps this download from going back into tryOVSolution and showing
                // the dialog again.
                PackageManager.get().download(meta, pos, false);
                Statistics.reportOvDownload("click_native", meta.getAppId() + "");
            }
        });
        // Closing starts no download; only enableCallback is enqueued for the app.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                timer.cancel();
                PackageManager.get().enableCallback(meta);
                Statistics.reportOvDownload("dialog", "close");
            }
        });
        // Back or a tap outside closes the dialog too, and the countdown with it
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });
        // Scheduled before show with no delay, so the first tick (5) is posted right away.
        timer.schedule(task, 0, 1000);
        dialog.show();
        Statistics.reportOvDownload("dialog", "show");
    }

    /**
     * Records the app for onInstalled, reports the event, then opens its download URL through an
     * ACTION_VIEW intent.
     */
    private void browseDownload(AppMeta meta) {
        PackageManager.get().enableCallback(meta);
        mDownloadPackageIds.put(meta.getPackageName().hashCode(), meta.getAppId());
        Statistics.reportOvDownload("browseDownload", meta.getAppId() + "");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(meta.getDownloadUrl());
        intent.setData(uri);
        // Required because mContext is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Reports install_succeed only for packages this instance sent to the browser; other packages
     * read as id 0 and are skipped.
     */
    @Override
    public void onInstalled(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            int id = mDownloadPackageIds.get(packageName.hashCode());
            if (id > 0) {
                Statistics.reportOvDownload("install_succeed", id + "");
            }
        }
    }

    @Override
    public void onUpdated(String packageName) {

    }

    @Override
    public void onUninstalled(String packageName) {

    }
}
