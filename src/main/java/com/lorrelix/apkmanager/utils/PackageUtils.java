/*
 * Derives an app's status code by checking live sources in a fixed order: the downloader's task,
 * the installed package, the apk file on disk, and, only for a partial file, the stored status. An
 * earlier check wins, so a pending or running task reports 4 or 8 even when the app is installed.
 */
package com.lorrelix.apkmanager.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.db.Database;
import com.lorrelix.apkmanager.db.StatusModel;
import com.lorrelix.apkmanager.downloader.Downloader;
import com.lorrelix.baselibrary.utils.AppUtils;

import java.io.File;

public class PackageUtils {

    /**
     * Wall-clock milliseconds.
     */
    public static long current() {
        return System.currentTimeMillis();
    }

    /**
     * Tells the status from the live state: 4 pending or 8 downloading while the downloader has a
     * task; 128 installed at the model's version or newer; 64 for a whole apk file; for a partial
     * file the stored 16 (pause), else 32 (failed); with no file 2 when an older version is
     * installed, else 1.
     */
    public static int parseStatus(Context context, AppModel model, File file, Downloader downloader, Database database) throws Exception {
        // The downloader keys its tasks by its own id, got from the app id, and both task checks
        // use it.
        int id = downloader.getId(model.getAppId());
        if (downloader.isPending(id)) return 4;
        if (downloader.isRunning(id)) return 8;

        PackageInfo installed = null;
        try {
            installed = context.getPackageManager().getPackageInfo(model.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        // An equal or newer installed version counts as installed; e.g. an installed 12 against
        // model 12 gives 128, while against 13 it falls through.
        if (installed != null && installed.versionCode >= model.getVersionCode()) return 128;

        if (file.exists()) {
            // With a known size the length alone decides, e.g. 1000 bytes on disk against size
            // 1000 is whole; with a size of 0 or less the file must parse as an apk.
            boolean whole = model.getSize() > 0 ? file.length() >= model.getSize() : AppUtils.isValidApk(context, file);
            if (whole) return 64;
            StatusModel stored = database.queryStatus(model.getAppId());
            // Only a stored pause keeps a partial file at 16; any other stored code, or no row at
            // all, gives 32.
            return stored != null && stored.getStatus() == 16 ? 16 : 32;
        }
        return installed != null ? 2 : 1;
    }
}
