/*
 * Reads and writes AppModel rows through the helper's DatabaseCreator, keyed by app_id; the
 * creator supplies the table name and the mapping between models and columns.
 */
package com.lorrelix.apkmanager.db;

import android.content.Context;
import android.database.Cursor;

import com.lorrelix.apkmanager.exceptions.CursorNotFindException;

public class AppDao extends Dao {
    private final AppModel.DatabaseCreator mCreator;

    public AppDao(Context context, DbHelper helper) {
        super(context, helper);
        mCreator = helper.getAppCreator();
    }

    boolean add(AppModel model) {
        // insert returns -1 on failure, so true means a row was added.
        return -1 != getWritable().insert(mCreator.table(), null, mCreator.modelToValue(model));
    }

    boolean update(AppModel model) {
        // Matches on app_id and reports whether any row changed, so updating an id that has no row
        // returns false.
        return 0 != getWritable().update(mCreator.table(), mCreator.modelToValue(model), "app_id=?", new String[]{"" + model.getAppId()});
    }

    /**
     * Returns the row for the id, or null when there is none.
     */
    AppModel get(int appId) throws Exception {
        Cursor c = getReadable().query(mCreator.table(), null, "app_id=?", new String[]{"" + appId}, null, null, null);
        // A null cursor is raised as an exception, while a query that finds no row returns null
        // below.
        if (c == null) throw new CursorNotFindException("query a null cursor in " + mCreator.table() + " and " +
                "app_id " + appId);
        try {
            return c.moveToFirst() ? mCreator.cursorToModel(c) : null;
        } finally {
            // Closed in finally so the cursor is released even when the mapping throws.
            c.close();
        }
    }
}
