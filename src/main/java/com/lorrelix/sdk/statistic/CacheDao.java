/*
 * Stores pending events in the SQLite table supplied by DbHelper: addEvent inserts one row,
 * queryAll reads every row back as CacheEvent objects, and cleanAll deletes a given batch by UUID
 * after a successful upload. queryAll and cleanAll lock on this instance.
 */
package com.lorrelix.sdk.statistic;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CacheDao {

    private final DbHelper mDbHelper;

    public CacheDao(Context context) {
        mDbHelper = new DbHelper(context);
    }

    private SQLiteDatabase getReadable() {
        return mDbHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritable() {
        return mDbHelper.getWritableDatabase();
    }

    boolean addEvent(CacheEvent event) {
        // insert returns -1 when SQLite rejects the row, so false means nothing was cached.
        return -1 != getWritable().insert(mDbHelper.table(), null, CacheEvent.modelToValues(event));
    }

    synchronized List<CacheEvent> queryAll() throws IOException {
        List<CacheEvent> list ;
        Cursor cursor = null;
        try {
            cursor = getReadable().query(mDbHelper.table(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            list = new ArrayList<>();
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                list.add(CacheEvent.cursorToModel(cursor));
            }
        } catch (Exception e) {
            // Any query or conversion failure surfaces as IOException, which the reporter catches,
            // so that pass uploads nothing.
            throw new IOException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * @param events
     * @return number of deleted events
     */
    synchronized int cleanAll(List<CacheEvent> events) {
        int count;
        if (events != null && events.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int i = 0; i < events.size(); i++) {
                CacheEvent event = events.get(i);
                // Each UUID is quoted and escaped, so two events give a clause like ('a','b');
                // rows added after the query carry other UUIDs and stay.
                sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(event.uuid())));
                if (i < events.size() - 1) {
                    sb.append(",");
                }
            }

            sb.append(")");
            getWritable().execSQL("delete from " + mDbHelper.table() + " where uuid in " + sb.toString());
            // The count is taken from the list size, not from a row count reported by SQLite.
            count = events.size();
        } else {
            count = 0;
        }
        return count;
    }

}
