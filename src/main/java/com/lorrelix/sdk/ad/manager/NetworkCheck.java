/*
 * Decides whether a download may use the network. Wi-Fi always passes; on other networks the user
 * confirms in a dialog on the top activity. The confirmation re-issues the download through
 * PackageManager, and that new request passes here because its app id was marked allowed.
 */
package com.lorrelix.sdk.ad.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.interfaces.Config;
import com.lorrelix.apkmanager.interfaces.NetworkStrategy;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.bean.AppMeta;

public class NetworkCheck implements NetworkStrategy {

    /**
     * App ids granted one download off Wi-Fi; an id missing from the array reads as false.
     */
    private SparseBooleanArray mAllowIds = new SparseBooleanArray();

    @Override
    public boolean allowFetchData(final Context context, final RequestProtocol request) {
        if (AppUtils.isWifiConnected(context) || mAllowIds.get(request.appId())) { // 是wifi或者此id已经被允许下载
            // the allowance is used up once the download is let through
            mAllowIds.delete(request.appId());
            return true;
        }

        // action 2 is a cache request
        if (request.action() == 2 || !AppUtils.isAvailable(context)) {
            AppUtils.showShortToast(context, R.string.please_connect_work);
            return false;
        }

        final Activity activity = BadamAdSdk.sTopActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.network_waring)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs on the UI thread after the user confirms; Cancel only
                                    // closes the dialog and leaves the id unmarked.
                                    continueDownload(request);
                                }
                            })
                            .show();
                }
            });
        } else {
            AppUtils.showShortToast(context, R.string.waring_download);
        }
        // The request that prompted the dialog is refused either way; a confirmed one comes back
        // as a new download.
        return false;
    }

    /**
     * The allowance is stored before download is called, so the new request finds it; pos comes
     * from the request's config and stays null without one.
     */
    private void continueDownload(RequestProtocol request) {
        mAllowIds.put(request.appId(), true);
        Config config = request.config();
        String pos = null;
        if (config != null) {
            pos = config.getPos();
        }
        PackageManager.get().download((AppMeta) request.model(), pos);
    }

}
