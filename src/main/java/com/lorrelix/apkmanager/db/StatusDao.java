/*
 * Stores one status row per app id. update works as an upsert: it reads the existing row, skips
 * writing when that row equals the new status, inserts when no row was found, and updates by
 * app_id otherwise.
 */
package com.lorrelix.apkmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class StatusDao extends Dao {

    private static boolean DEBUG = true;
    private StatusModel.DatabaseCreator mCreator;

    public StatusDao(Context context, DbHelper helper) {
        super(context, helper);
        mCreator = helper.getStatusCreator();
    }

    /**
     * @return the result of update is true or not true
     */
    boolean update(StatusModel status) {
        // Null is rejected before any database access.
        if (status == null) throw new RuntimeException("can't be null of statusModel.");
        StatusModel modelLast = null;
        try {
            // A failed query is printed and leaves modelLast null, so an insert is attempted next.
            modelLast = query(status.getAppId());
            // Equality is decided by StatusModel.equals; a match counts as a successful update
            // with no write.
            if (modelLast != null && modelLast.equals(status)) {
                //检查两次的status是否相同
                return true;
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
        ContentValues values = mCreator.modelToValue(status);

        boolean result;
        if (modelLast == null) {
            // Taken both when no row exists and when the lookup above failed.
            result = -1 != getWritable().insert(mCreator.table(), null, values);
        } else {
            int count = getWritable().update(mCreator.table(),
                    values,
                    "app_id=?",
                    new String[]{"" + status.getAppId()});
            // True only if at least one row with this app_id was changed.
            result = count != 0;
        }
        return result;
    }

    /**
     * Returns null when the app has no status row; if several rows match, the first in cursor
     * order wins.
     */
    StatusModel query(int appId) throws Exception{
        Cursor c = getReadable().query(mCreator.table(), null, "app_id=?", new String[]{"" + appId}, null, null, null);
        if (c == null) throw new RuntimeException("query a null cursor in " + mCreator.table()
                + " and app_id is " + appId);
        StatusModel model = null;
        try {
            if (c.moveToFirst()) {
                model = mCreator.cursorToModel(c);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            c.close();
        }
        return model;
    }
}
