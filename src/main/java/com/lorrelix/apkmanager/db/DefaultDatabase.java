/*
 * Implements Database with one DbHelper shared by three DAOs, one per table. Each call
 * synchronizes on its DAO, so calls on the same table run one at a time while calls on different
 * tables may overlap. Instances come only from Builder, which requires an app creator; the record
 * and status creators are fixed.
 */
package com.lorrelix.apkmanager.db;

import android.content.Context;

public class DefaultDatabase implements Database {

    private final Context mContext;

    private final AppDao mAppDao;
    private final RecordDao mRecordDao;
    private final StatusDao mStatusDao;

    /**
     * Fails at build time when no app creator was set, because the app table schema comes only
     * from the caller.
     */
    private DefaultDatabase(Builder builder) {
        mContext = builder.mContext;
        AppModel.DatabaseCreator appCreator = builder.mAppCreator;
        if (appCreator == null) throw new RuntimeException("must custom define yourself " + "app Model.");
        RecordModel.DatabaseCreator recordCreator = new RecordModel.DatabaseCreator();
        StatusModel.DatabaseCreator statusCreator = new StatusModel.DatabaseCreator();
        DbHelper helper = new DbHelper(mContext, builder.mDbVersion, appCreator, recordCreator, statusCreator);
        mAppDao = new AppDao(mContext, helper);
        mRecordDao = new RecordDao(mContext, helper);
        mStatusDao = new StatusDao(mContext, helper);
    }

    @Override
    public boolean addApp(AppModel model) {
        // The DAO itself is the lock, so any other code locking the same DAO shares this
        // serialization.
        synchronized (mAppDao) {
            return mAppDao.add(model);
        }
    }

    @Override
    public boolean updateApp(AppModel model) {
        synchronized (mAppDao) {
            return mAppDao.update(model);
        }
    }

    @Override
    public AppModel getApp(int appId) throws Exception {
        synchronized (mAppDao) {
            return mAppDao.get(appId);
        }
    }

    @Override
    public boolean addRecord(RecordModel model) {
        synchronized (mRecordDao) {
            return mRecordDao.add(model);
        }
    }

    @Override
    public boolean updateRecord(RecordModel model) {
        synchronized (mRecordDao) {
            return mRecordDao.update(model);
        }
    }

    @Override
    public RecordModel getRecord(int appId) throws Exception {
        synchronized (mRecordDao) {
            return mRecordDao.get(appId);
        }
    }

    /**
     * StatusDao.update inserts when no row exists, so no separate add method is needed for
     * statuses.
     */
    @Override
    public boolean updateStatus(StatusModel status) {
        synchronized (mStatusDao) {
            return mStatusDao.update(status);
        }
    }

    @Override
    public StatusModel queryStatus(int appId) throws Exception {
        synchronized (mStatusDao) {
            return mStatusDao.query(appId);
        }
    }

    /**
     * The version defaults to 1; raising it later drops and recreates all tables through
     * DbHelper.onUpgrade.
     */
    public static class Builder {
        private Context mContext;
        private int mDbVersion;
        private AppModel.DatabaseCreator mAppCreator;

        public Builder(Context context) {
            mContext = context;
            mDbVersion = 1;
        }

        public Builder setAppCreator(AppModel.DatabaseCreator appCreator) {
            mAppCreator = appCreator;
            return this;
        }

        public Builder setDbVersion(int dbVersion) {
            mDbVersion = dbVersion;
            return this;
        }

        public DefaultDatabase build() {
            return new DefaultDatabase(this);
        }
    }
}
