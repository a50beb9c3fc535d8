/*
 * Robolectric tests of DefaultDatabase with AppMeta's table creator: rows written through one
 * instance are read back through a fresh one, and updates change only the row with their id. Ids
 * never written read as null, and the Builder refuses to build without an app creator.
 */
package com.lorrelix.apkmanager;

import android.app.Application;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.db.DefaultDatabase;
import com.lorrelix.apkmanager.db.RecordModel;
import com.lorrelix.apkmanager.db.StatusModel;
import com.lorrelix.sdk.ad.bean.AppMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DefaultDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private DefaultDatabase open() {
        // Each call opens a new instance, and the second one reads back what the first wrote.
        return new DefaultDatabase.Builder(app).setAppCreator(new AppMeta.DbCreator()).build();
    }

    @Test
    public void appsRecordsAndStatusesOutliveTheInstanceAndUpdatesTouchOnlyTheirRow() throws Exception {
        DefaultDatabase first = open();
        AppMeta a = new AppMeta(1, "A", "com.example.a", "http://127.0.0.1/a.apk", 100, "aa", 1);
        AppMeta b = new AppMeta(2, "B", "com.example.b", "http://127.0.0.1/b.apk", 200, "bb", 2);
        assertTrue(first.addApp(a));
        assertTrue(first.addApp(b));
        RecordModel recordA = new RecordModel(1, "com.example.a");
        recordA.setInstallTime(11);
        assertTrue(first.addRecord(recordA));
        assertTrue(first.addRecord(new RecordModel(2, "com.example.b")));
        assertTrue(first.updateStatus(new StatusModel(1, 8, 50, 100, "com.example.a")));
        assertTrue(first.updateStatus(new StatusModel(2, 64, 200, 200, "com.example.b")));

        // Same app_id 1 with a new url, size, md5 and version, so updateApp replaces row 1 and
        // leaves row 2 alone.
        AppMeta a2 = new AppMeta(1, "A", "com.example.a", "http://127.0.0.1/a2.apk", 120, "a2", 3);
        assertTrue(first.updateApp(a2));
        recordA.setInstalledSucceedTime(22);
        assertTrue(first.updateRecord(recordA));
        assertTrue(first.updateStatus(new StatusModel(1, 16, 60, 100, "com.example.a")));

        DefaultDatabase second = open();
        AppModel storedA = second.getApp(1);
        // Against the stored row, requestUpdateDb is false for a2 and true for the old a, which
        // shows that row 1 now holds a2's values.
        assertFalse(a2.requestUpdateDb(storedA));
        assertTrue(a.requestUpdateDb(storedA));
        assertFalse(b.requestUpdateDb(second.getApp(2)));
        assertEquals("B", ((AppMeta) second.getApp(2)).getAppName());
        // The install time came from the insert and the succeed time from the later update; both
        // survive.
        assertEquals(11, second.getRecord(1).getInstallTime());
        assertEquals(22, second.getRecord(1).getInstalledSucceedTime());
        // B's record never got a succeed time, so it reads 0.
        assertEquals(0, second.getRecord(2).getInstalledSucceedTime());
        assertEquals(new StatusModel(1, 16, 60, 100, "com.example.a"), second.queryStatus(1));
        assertEquals(new StatusModel(2, 64, 200, 200, "com.example.b"), second.queryStatus(2));

        // Id 3 was never written: each getter gives null, and updateRecord reports false instead
        // of adding a row.
        assertNull(second.getApp(3));
        assertNull(second.getRecord(3));
        assertNull(second.queryStatus(3));
        assertFalse(second.updateRecord(new RecordModel(3, "com.example.c")));
    }

    @Test
    public void buildingNeedsTheHostsAppCreator() {
        assertThrows(RuntimeException.class, () -> new DefaultDatabase.Builder(app).build());
    }
}
