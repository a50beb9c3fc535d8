/*
 * Storage contract used by the interceptors for app models, records and statuses, each looked up
 * by app id.
 */
package com.lorrelix.apkmanager.db;

/**
 * Database的接口，使用者可以自己实现该数据库
 */

public interface Database {
    boolean addApp(AppModel model);

    boolean updateApp(AppModel model);

    /**
     * Read methods may throw; the interceptors wrap such errors in IOException.
     */
    AppModel getApp(int appId) throws Exception;

    boolean addRecord(RecordModel model);

    boolean updateRecord(RecordModel model);

    RecordModel getRecord(int appId) throws Exception;

    boolean updateStatus(StatusModel status);

    StatusModel queryStatus(int appId) throws Exception;
}
