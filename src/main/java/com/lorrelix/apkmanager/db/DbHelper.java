/*
 * Creates the app, record and status tables from SQL supplied by the three creators. Any version
 * change, up or down, drops all three tables and recreates them, so stored data is lost. Errors
 * during create or upgrade are logged, shown as a toast while DEBUG is true, and not rethrown, so
 * a failed statement leaves the helper open with tables possibly missing.
 */
package com.lorrelix.apkmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.LogManager;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * The file name is fixed, so every DbHelper in the app opens the same database file.
     */
    private static final String DB_NAME = "lorrelix_softcenter.db";
    private static final boolean DEBUG = true;
    private static String TAG = DbHelper.class.getSimpleName();
    private AppModel.DatabaseCreator mAppCreator;
    private RecordModel.DatabaseCreator mRecordCreator;
    private StatusModel.DatabaseCreator mStatusCreator;
    private Context mContext;

    /**
     * The version comes from DefaultDatabase.Builder; changing it triggers onUpgrade or
     * onDowngrade.
     */
    DbHelper(Context context, int version, AppModel.DatabaseCreator appCreator, RecordModel.DatabaseCreator recordCreator, StatusModel.DatabaseCreator statusCreator) {
        super(context, DB_NAME, null, version);
        this.mContext = context;
        this.mAppCreator = appCreator;
        this.mRecordCreator = recordCreator;
        this.mStatusCreator = statusCreator;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            // One try covers all three statements, so if the first fails the later tables are not
            // created.
            sqLiteDatabase.execSQL(mAppCreator.tableCreator());
            sqLiteDatabase.execSQL(mRecordCreator.tableCreator());
            sqLiteDatabase.execSQL(mStatusCreator.tableCreator());
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.d(TAG, e.getMessage());
            if (DEBUG) AppUtils.showLongToast(mContext, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Tables are dropped without migration regardless of oldVersion and newVersion.
            String sql = "DROP TABLE IF EXISTS " + mAppCreator.table() + ";";
            sqLiteDatabase.execSQL(sql);

            sql = "DROP TABLE IF EXISTS " + mRecordCreator.table() + ";";
            sqLiteDatabase.execSQL(sql);

            sql = "DROP TABLE IF EXISTS " + mStatusCreator.table() + ";";
            sqLiteDatabase.execSQL(sql);

            // Recreates from the same creators, with the same error handling as a first install.
            onCreate(sqLiteDatabase);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.d(TAG, e.getMessage());
            if (DEBUG) AppUtils.showLongToast(mContext, e.getMessage());
        }
    }

    /**
     * Downgrade reuses the upgrade path; the 0, 0 versions are never read there.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //这里只是单纯的不允许降级，通过删除所有表的方式实现，而不进行错误提升
        onUpgrade(db, 0, 0);
    }

    /**
     * The DAOs read their creators from the shared helper, so table names and column mapping stay
     * in one place.
     */
    AppModel.DatabaseCreator getAppCreator() {
        return mAppCreator;
    }

    RecordModel.DatabaseCreator getRecordCreator() {
        return mRecordCreator;
    }

    StatusModel.DatabaseCreator getStatusCreator() {
        return mStatusCreator;
    }

}
