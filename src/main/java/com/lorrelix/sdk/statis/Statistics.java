/*
 * Static facade that forwards web-side and app-lifecycle events to the shared BadamStatistics
 * singleton, fetched on every call from BadamAdSdk.sContext, and then writes a debug log line. The
 * fixed-name helpers (download, install, succeed and form reports) only supply the event name, so
 * callers pick just the sub key and the value.
 */
package com.lorrelix.sdk.statis;

import com.lorrelix.baselibrary.utils.LogManager;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.statistic.BadamStatistics;

import java.util.Map;

public class Statistics {

    private static final String TAG = "statistics";

    private static BadamStatistics getInstance() {
        return BadamStatistics.get(BadamAdSdk.sContext);
    }

    /**
     * The sub and value pair becomes a one-entry map inside BadamStatistics; an empty sub is
     * stored under "DEFAULT" and an empty value as "__TIMES__".
     */
    public static void onJsEvent(String event, String sub, String value) {
        getInstance().onEvent(event, sub, value);
        LogManager.d(TAG, "event:" + event + "\n\tsub:" + sub + "\n\tvalue:" + value);
    }

    public static void onJsEvent(String event, Map<String, String> map) {
        getInstance().onEvent(event, map);
        LogManager.d(TAG, "event:" + event + "\n\tsub:" + map);
    }

    /**
     * With no sub key, downloadReport(42) ends up as event "download" with map {"DEFAULT": "42"};
     * the three helpers below follow the same path with their own event names.
     */
    public static void downloadReport(int appId) {
        getInstance().onEvent("download", appId + "");
        LogManager.d(TAG, "event:download" + "\n\tvalue:" + appId);
    }
    public static void installReport(int appId) {
        getInstance().onEvent("install", appId + "");
        LogManager.d(TAG, "event:install" + "\n\tvalue:" + appId);
    }
    public static void downloadSucceedReport(int appId) {
        getInstance().onEvent("download_succeed", appId + "");
        LogManager.d(TAG, "event:download_succeed" + "\n\tvalue:" + appId);
    }
    public static void installSucceedReport(int appId) {
        getInstance().onEvent("install_succeed", appId + "");
        LogManager.d(TAG, "event:install_succeed" + "\n\tvalue:" + appId);
    }
    public static void reportAppIdForms(String sub, String value) {
        getInstance().onEvent("report_appid_forms", sub, value);
        LogManager.d(TAG, "event:report_appid_forms" + "\n\tsub:" + sub + "\n\tvalue:" + value);
    }
    public static void reportPosForms(String sub, String value) {
        getInstance().onEvent("report_pos", sub, value);
        LogManager.d(TAG, "event:report_pos" + "\n\tsub:" + sub + "\n\tvalue:" + value);
    }
    public static void reportOvDownload(String sub, String value) {
        getInstance().onEvent("ov_download_event", sub, value);
        LogManager.d(TAG, "event:ov_download_event" + "\n\tsub:" + sub + "\n\tvalue:" + value);
    }
}
