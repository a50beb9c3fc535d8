/*
 * Holds one app's timestamps and maps them to and from the record table through the nested
 * DatabaseCreator. Only appId and packageName are fixed at construction; the five times start at 0
 * and are set one by one, so a time never set is stored as 0 and not as null. cursorToModel finds
 * columns by name, so their order in the table does not matter, but a missing column throws.
 */
package com.lorrelix.apkmanager.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * What was done with an app and when (milliseconds, 0 for never).
 */
public class RecordModel {
    private final int appId;
    private final String packageName;
    /**
     * installTime and installedSucceedTime are kept apart, so one can be set while the other stays
     * 0.
     */
    private long installTime;
    private long installedSucceedTime;
    private long finishDownloadTime;
    private long lastOpenTime;
    private long lastUninstallTime;

    /**
     * The table declares app_id and package_name not null, so a model built with a null name
     * cannot be inserted.
     */
    public RecordModel(int appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
    }

    public int getAppId() {
        return appId;
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public long getInstalledSucceedTime() {
        return installedSucceedTime;
    }

    public void setInstalledSucceedTime(long installedSucceedTime) {
        this.installedSucceedTime = installedSucceedTime;
    }

    /**
     * The last three times have setters only; they are read back through modelToValue and
     * toString.
     */
    public void setFinishDownloadTime(long finishDownloadTime) {
        this.finishDownloadTime = finishDownloadTime;
    }

    public void setLastOpenTime(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    public void setLastUninstallTime(long lastUninstallTime) {
        this.lastUninstallTime = lastUninstallTime;
    }

    @Override
    public String toString() {
        return "RecordModel{appId=" + appId + ", packageName=" + packageName + ", installTime=" + installTime
                + ", installedSucceedTime=" + installedSucceedTime + ", finishDownloadTime=" + finishDownloadTime
                + ", lastOpenTime=" + lastOpenTime + ", lastUninstallTime=" + lastUninstallTime + '}';
    }

    public static class DatabaseCreator {
        public String table() {
            return "record";
        }

        public String tableCreator() {
            // "if not exists" makes running this again a no-op once the table exists, so columns
            // added here later never reach an existing table through this statement.
            return "create table if not exists record(" +
                    "_id integer primary key autoincrement, " +
                    "app_id integer not null, " +
                    "package_name text not null, " +
                    "install_time integer, " +
                    "installed_succeed_time integer, " +
                    "finish_download_time integer, " +
                    "last_open_time integer, " +
                    "last_uninstall_time integer" +
                    ");";
        }

        public ContentValues modelToValue(RecordModel model) {
            ContentValues values = new ContentValues();
            values.put("app_id", model.appId);
            values.put("package_name", model.packageName);
            // Every time is written, zeros included, so an update from this model overwrites all
            // five columns.
            values.put("install_time", model.installTime);
            values.put("installed_succeed_time", model.installedSucceedTime);
            values.put("finish_download_time", model.finishDownloadTime);
            values.put("last_open_time", model.lastOpenTime);
            values.put("last_uninstall_time", model.lastUninstallTime);
            return values;
        }

        public RecordModel cursorToModel(Cursor c) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, e.g.
            // from a query that selects fewer columns.
            RecordModel model = new RecordModel(c.getInt(c.getColumnIndexOrThrow("app_id")),
                    c.getString(c.getColumnIndexOrThrow("package_name")));
            model.installTime = c.getLong(c.getColumnIndexOrThrow("install_time"));
            model.installedSucceedTime = c.getLong(c.getColumnIndexOrThrow("installed_succeed_time"));
            model.finishDownloadTime = c.getLong(c.getColumnIndexOrThrow("finish_download_time"));
            model.lastOpenTime = c.getLong(c.getColumnIndexOrThrow("last_open_time"));
            model.lastUninstallTime = c.getLong(c.getColumnIndexOrThrow("last_uninstall_time"));
            return model;
        }
    }
}
