/*
 * Opens the "badam_statistics" SQLite file at schema version 3 and owns the single statistics
 * table whose rows form the event cache. Any version change in either direction drops the table
 * and recreates it, so unsent events are discarded.
 */
package com.lorrelix.sdk.statistic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

class DbHelper extends SQLiteOpenHelper {

    private static final boolean DEBUG = true;
    private Context mContext;

    public DbHelper(Context context) {
        super(context, "badam_statistics", null, 3);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("create table if not exists statistics(" +
                    "_id integer primary key autoincrement, " +
                    "event text not null, " +
                    "timestamp integer, " +
                    "msg text not null, " +
                    "uuid text not null" +
                    ");");
        } catch (Exception e) {
            // With DEBUG fixed at true, a failed create is both toasted and printed but never
            // rethrown.
            if (DEBUG) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            e.printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table if exists statistics;");
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();
            if (DEBUG) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path; the version numbers are not used there.
        onUpgrade(db, 0 , 0);
    }

    /**
     * Shared with CacheDao so its queries name the same table created in onCreate.
     */
    String table() {
        return "statistics";
    }

}
