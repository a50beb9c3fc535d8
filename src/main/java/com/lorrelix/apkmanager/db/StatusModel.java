/*
 * Holds one app's status code with its byte progress; the interceptors change it in place and
 * Response reads it. status, sofar and total are volatile, so a write on one thread is seen by the
 * others, though a change to two fields together is not atomic. The nested DatabaseCreator maps it
 * to the status table, one row per app.
 */
package com.lorrelix.apkmanager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * An app's status code with its download progress in bytes.
 */
public class StatusModel {
    private final int appId;
    /**
     * Codes are single bits from 1 to 128, in the order of the first eight Status values, so
     * DownloadInterceptor can test sets of them with &.
     */
    private volatile int status;
    private volatile long sofar;
    private volatile long total;
    private final String packageName;

    public StatusModel(int appId, int status, long sofar, long total, String packageName) {
        this.appId = appId;
        this.status = status;
        this.sofar = sofar;
        this.total = total;
        this.packageName = packageName;
    }

    public int getAppId() {
        return appId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSofar() {
        return sofar;
    }

    public void setSofar(long sofar) {
        this.sofar = sofar;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusModel)) return false;
        StatusModel that = (StatusModel) o;
        // Progress counts as well, so two snapshots of one app taken at different byte counts are
        // not equal.
        return appId == that.appId && status == that.status && sofar == that.sofar && total == that.total
                && TextUtils.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        // Uses a subset of what equals compares, so equal models always hash alike; e.g. appId 3
        // with status 8 gives 3*31+8 = 101. Because status is part of the hash, a model must not
        // be changed while it is a key in a hash set or map.
        return appId * 31 + status;
    }

    @Override
    public String toString() {
        return "StatusModel{appId=" + appId + ", status=" + status + ", sofar=" + sofar + ", total=" + total
                + ", packageName=" + packageName + '}';
    }

    public static class DatabaseCreator {
        public String table() {
            return "status";
        }

        public String tableCreator() {
            return "create table if not exists status(" +
                    "_id integer primary key autoincrement, " +
                    "app_id integer not null unique, " +
                    "status integer, " +
                    "sofar integer, " +
                    "total integer, " +
                    "package_name text" +
                    ");";
        }

        public ContentValues modelToValue(StatusModel model) {
            ContentValues values = new ContentValues();
            values.put("app_id", model.appId);
            values.put("status", model.status);
            values.put("sofar", model.sofar);
            values.put("total", model.total);
            values.put("package_name", model.packageName);
            return values;
        }

        public StatusModel cursorToModel(Cursor c) {
            // The arguments follow the constructor's order: app_id, status, sofar, total, then
            // package_name.
            return new StatusModel(c.getInt(c.getColumnIndexOrThrow("app_id")),
                    c.getInt(c.getColumnIndexOrThrow("status")),
                    c.getLong(c.getColumnIndexOrThrow("sofar")),
                    c.getLong(c.getColumnIndexOrThrow("total")),
                    c.getString(c.getColumnIndexOrThrow("package_name")));
        }
    }
}
