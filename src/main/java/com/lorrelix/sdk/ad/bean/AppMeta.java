/*
 * Adds an app name to AppModel and carries the whole record through Parcels and through the
 * database. writeToParcel must write fields in the order CREATOR reads them. modelToValue must use
 * the column names that tableCreator declares and cursorToModel reads. DbCreator gives
 * DefaultDatabase the app_meta table, where app_id identifies a row.
 */
package com.lorrelix.sdk.ad.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorrelix.apkmanager.db.AppModel;

/**
 * The app an ad offers, as the page sends it in JSON.
 */
public class AppMeta extends AppModel implements Parcelable {

    private String appName;

    public AppMeta() {
    }

    public AppMeta(int appId, String appName, String packageName, String downloadUrl, long size, String md5, int versionCode) {
        super(appId, packageName, downloadUrl, size, md5, versionCode);
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads back by position: appId, appName, packageName, downloadUrl, size, md5,
        // versionCode. Moving one write shifts every read after it.
        dest.writeInt(appId);
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(downloadUrl);
        dest.writeLong(size);
        dest.writeString(md5);
        dest.writeInt(versionCode);
    }

    public static final Creator<AppMeta> CREATOR = new Creator<AppMeta>() {
        @Override
        public AppMeta createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order above.
            return new AppMeta(in.readInt(), in.readString(), in.readString(), in.readString(), in.readLong(),
                    in.readString(), in.readInt());
        }

        @Override
        public AppMeta[] newArray(int size) {
            return new AppMeta[size];
        }
    };

    /**
     * The SDK's app table for DefaultDatabase.
     */
    public static class DbCreator extends AppModel.DatabaseCreator {
        @Override
        public String table() {
            return "app_meta";
        }

        @Override
        public String tableCreator() {
            // app_id is unique, so the table holds at most one row per app; _id is only SQLite's
            // own row key and is never read back.
            return "create table if not exists app_meta(" +
                    "_id integer primary key autoincrement, " +
                    "app_id integer not null unique, " +
                    "app_name text, " +
                    "package_name text, " +
                    "download_url text, " +
                    "size integer, " +
                    "md5 text, " +
                    "version_code integer" +
                    ");";
        }

        @Override
        public ContentValues modelToValue(AppModel model) {
            ContentValues values = new ContentValues();
            values.put("app_id", model.getAppId());
            // Because of this cast, the creator accepts only AppMeta models; any other AppModel
            // would throw ClassCastException here.
            values.put("app_name", ((AppMeta) model).appName);
            values.put("package_name", model.getPackageName());
            values.put("download_url", model.getDownloadUrl());
            values.put("size", model.getSize());
            values.put("md5", model.getMd5());
            values.put("version_code", model.getVersionCode());
            return values;
        }

        @Override
        public AppModel cursorToModel(Cursor c) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
            // rather than reading the wrong one.
            return new AppMeta(c.getInt(c.getColumnIndexOrThrow("app_id")),
                    c.getString(c.getColumnIndexOrThrow("app_name")),
                    c.getString(c.getColumnIndexOrThrow("package_name")),
                    c.getString(c.getColumnIndexOrThrow("download_url")),
                    c.getLong(c.getColumnIndexOrThrow("size")),
                    c.getString(c.getColumnIndexOrThrow("md5")),
                    c.getInt(c.getColumnIndexOrThrow("version_code")));
        }
    }
}
