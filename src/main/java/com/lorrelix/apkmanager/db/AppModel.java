/*
 * Holds an app's id, package, url, size, md5 and version. requestUpdateDb compares it field by
 * field with a stored copy, so a caller can write only when something changed. The host's
 * DatabaseCreator subclass decides how it is stored.
 */
package com.lorrelix.apkmanager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * The app a request is about. The host defines how it is stored through its DatabaseCreator.
 */
public class AppModel {
    protected int appId;
    protected String packageName;
    protected String downloadUrl;
    /**
     * Expected size in bytes; parseStatus treats 0 or less as unknown and then checks whether the
     * file parses as an apk.
     */
    protected long size;
    protected String md5;
    protected int versionCode;

    /**
     * Leaves every field at its default, for code that fills the protected fields directly.
     */
    public AppModel() {
    }

    public AppModel(int appId, String packageName, String downloadUrl, long size, String md5, int versionCode) {
        this.appId = appId;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.md5 = md5;
        this.versionCode = versionCode;
    }

    public int getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * True when the stored row differs from this model.
     */
    public boolean requestUpdateDb(AppModel stored) {
        // A missing row counts as changed; TextUtils.equals treats two nulls as equal, so a field
        // that is null on both sides does not force an update.
        return stored == null || appId != stored.appId || size != stored.size || versionCode != stored.versionCode
                || !TextUtils.equals(packageName, stored.packageName)
                || !TextUtils.equals(downloadUrl, stored.downloadUrl)
                || !TextUtils.equals(md5, stored.md5);
    }

    /**
     * The host's subclass supplies the table name, its create statement and the mapping both ways;
     * AppDao uses table, modelToValue and cursorToModel.
     */
    public static abstract class DatabaseCreator {
        public abstract String table();

        public abstract String tableCreator();

        public abstract ContentValues modelToValue(AppModel model);

        public abstract AppModel cursorToModel(Cursor cursor);
    }
}
