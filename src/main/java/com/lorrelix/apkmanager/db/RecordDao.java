/*
 * Maps RecordModel objects to rows through the record creator from the shared helper. add inserts,
 * update and get match on app_id, and the getAll methods return rows newest first by _id. Queries
 * that find nothing return null rather than an empty list or an exception.
 */
package com.lorrelix.apkmanager.db;

import android.content.Context;
import android.database.Cursor;

import com.lorrelix.apkmanager.exceptions.CursorNotFindException;

import java.util.ArrayList;
import java.util.List;

public class RecordDao extends Dao {
    private RecordModel.DatabaseCreator mCreator;

    public RecordDao(Context context, DbHelper helper) {
        super(context, helper);
        mCreator = helper.getRecordCreator();
    }

    /**
     * SQLite insert returns -1 on failure, which becomes false.
     */
    boolean add(RecordModel model) {
        return -1 != getWritable().insert(mCreator.table(), null, mCreator.modelToValue(model));
    }

    boolean update(RecordModel model) {
        // False when no row has this app_id; no row is inserted, so callers must add first.
        return 0 != getWritable().update(mCreator.table(), mCreator.modelToValue(model), "app_id=?", new String[]{"" + model.getAppId()});
    }

    RecordModel get(int appId) throws Exception {
        // If several rows share the app_id, only the first in cursor order is returned.
        Cursor c = getReadable().query(mCreator.table(), null, "app_id=?", new String[]{"" + appId}, null, null, null);
        if (c == null) throw new CursorNotFindException("query a null cursor in " + mCreator.table() + " and " +
                "app_id " + appId);
        RecordModel recordModel = null;
        try {
            if (c.moveToFirst()) {
                recordModel = mCreator.cursorToModel(c);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            c.close();
        }
        return recordModel;
    }

    /**
     * Index 0 is the row with the highest _id, since getAll sorts descending; null when the
     * package has no rows.
     */
    RecordModel getLast(String packageName) throws Exception {
        List<RecordModel> models = getAll(packageName);
        return models == null ? null : models.get(0);
    }

    List<RecordModel> getAll(String packageName) throws Exception {
        // Ordered by _id descending, so for example rows with _id 3, 7 and 5 come back as 7, 5, 3.
        Cursor c = getReadable().query(mCreator.table(), null, "package_name=?", new String[]{"" + packageName}, null, null, "_id desc");
        if (c == null) throw new CursorNotFindException("query a null cursor in " + mCreator.table() + " and " +
                "packageName " + packageName);
        List<RecordModel> models = null;
        try {
            // The list is created only when the first row exists, which is why callers get null
            // for no match.
            if (c.moveToNext()) {
                models = new ArrayList<>();
                do {
                    models.add(mCreator.cursorToModel(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            c.close();
        }
        return models;
    }

    List<RecordModel> getAll() throws Exception {
        Cursor c = getReadable().query(mCreator.table(), null, null, null, null, null, "_id desc");
        // Despite the message, an empty table gives a non-null cursor and so returns null below.
        if (c == null) throw new CursorNotFindException("table" + mCreator.table() + " is empty!");
        List<RecordModel> models = null;
        try {
            if (c.moveToNext()) {
                models = new ArrayList<>();
                do {
                    models.add(mCreator.cursorToModel(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            c.close();
        }
        return models;
    }
}
