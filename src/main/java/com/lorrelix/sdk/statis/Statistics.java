package com.lorrelix.sdk.statis;

import com.lorrelix.baselibrary.utils.LogManager;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.statistic.BadamStatistics;

import java.util.Map;

public class Statistics {

    private static final String TAG = "statistics";

    private static BadamStatistics getInsts() {
        return BadamStatistics.get(BadamAdSdk.sContext);
    }

    public static void onJsEvent(String event, String sub, String value) {
        getInsts().onEvent(event, sub, value);
        LogManager.d(TAG, "event:" + event + "\n\tsub:" + sub + "\n\tvalue:" + value);
    }

    public static void onJsEvent(String event, Map<String, String> map) {
        getInsts().onEvent(event, map);
        LogManager.d(TAG, "event:" + event + "\n\tsub:" + map);
    }

    public static void downloadReport(int appId) {
        getInsts().onEvent("download", appId + "");
        LogManager.d(TAG, "event:download" + "\n\tvalue:" + appId);
    }
    public static void installReport(int appId) {
        getInsts().onEvent("install", appId + "");
        LogManager.d(TAG, "event:install" + "\n\tvalue:" + appId);
    }
    public static void downloadSucceedReport(int appId) {
        getInsts().onEvent("download_succeed", appId + "");
        LogManager.d(TAG, "event:download_succeed" + "\n\tvalue:" + appId);
    }
    public static void installSucceedReport(int appId) {
        getInsts().onEvent("install_succeed", appId + "");
        LogManager.d(TAG, "event:install_succeed" + "\n\tvalue:" + appId);
    }
    public static void reportAppIdForms(String appId, String reportStr) {
        getInsts().onEvent("report_appid_forms", appId, reportStr);
        LogManager.d(TAG, "event:report_appid_forms" + "\n\tsub:" + appId + "\n\tvalue:" + reportStr);
    }
    public static void reportPosForms(String posId, String reportStr) {
        getInsts().onEvent("report_pos", posId, reportStr);
        LogManager.d(TAG, "event:report_pos" + "\n\tsub:" + posId + "\n\tvalue:" + reportStr);
    }
    public static void reportOvDownload(String appId, String reportStr) {
        getInsts().onEvent("ov_download_event", appId, reportStr);
        LogManager.d(TAG, "event:ov_download_event" + "\n\tsub:" + appId + "\n\tvalue:" + reportStr);
    }
}
