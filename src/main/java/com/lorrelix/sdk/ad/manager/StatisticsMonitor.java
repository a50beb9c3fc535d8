/*
 * Turns ApkManager status changes into statistics reports per app and per placement.
 * PackageManager registers it as a global listener. Only valid responses are reported, and the
 * checks are independent, so one response can produce several reports.
 */
package com.lorrelix.sdk.ad.manager;

import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.interfaces.Config;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.statis.Statistics;

/**
 * Status 统计回调
 */

public class StatisticsMonitor implements StatusChangedListener {

    @Override
    public void onChanged(Response response) {
        RequestProtocol request = response.request;
        AppMeta meta = (AppMeta) request.model();
        Config config = request.config();
        String pos;
        // No config means the request was made with an empty pos, so it is reported under default.
        if (config == null) {
            pos = "default";
        } else {
            pos = config.getPos();
        }
        // Example: app id 42 with pos banner gives 42:<system model>:banner.
        String appLoc = request.appId() + ":" + AppUtils.getSystemModel() + ":" + pos;
        if (response.isValid) {
            if (ConvertUtils.isStartDownload(response)) {
                Statistics.downloadReport(meta.getAppId());
                Statistics.reportAppIdForms("download", appLoc);
                Statistics.reportPosForms("download", pos);
            }
            if (ConvertUtils.isDownloadSucceed(response)) {
                Statistics.downloadSucceedReport(meta.getAppId());
                Statistics.reportAppIdForms("download_succeed", appLoc);
                Statistics.reportPosForms("download_succeed", pos);
            }
            if (ConvertUtils.isInstall(response)) {
                Statistics.installReport(meta.getAppId());
                Statistics.reportAppIdForms("install", appLoc);
                Statistics.reportPosForms("install", pos);
            }
            if (ConvertUtils.isInstalledSucceed(response)) {
                Statistics.installSucceedReport(meta.getAppId());
                Statistics.reportAppIdForms("install_succeed", appLoc);
                Statistics.reportPosForms("install_succeed", pos);
            }
            if (ConvertUtils.isCacheSucceed(response)) {
                Statistics.reportAppIdForms("cache_succeed", appLoc);
                Statistics.reportPosForms("cache_succeed", pos);
            }
        }
    }
}
