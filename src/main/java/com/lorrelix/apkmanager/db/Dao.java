/*
 * Keeps the context and helper for subclasses and opens the helper's readable or writable database
 * on each call instead of holding a handle.
 */
package com.lorrelix.apkmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: all of them open the same helper's database.
 */
public class Dao {
    protected final Context mContext;
    private final DbHelper mHelper;

    public Dao(Context context, DbHelper helper) {
        mContext = context;
        mHelper = helper;
    }

    protected SQLiteDatabase getReadable() {
        return mHelper.getReadableDatabase();
    }

    protected SQLiteDatabase getWritable() {
        return mHelper.getWritableDatabase();
    }
}
