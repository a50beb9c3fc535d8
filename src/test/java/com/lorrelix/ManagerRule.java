/*
 * Builds an ApkManager on Robolectric's application and records every response its registered
 * callback receives. build() must come first, since database and manager are null until then.
 * After that, run() queues an action and await() waits for a matching answer. Each app's apk path
 * comes from its id, so request(), file() and query() all use the same file.
 */
package com.lorrelix;

import android.app.Application;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Request;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.DefaultDatabase;
import com.lorrelix.apkmanager.interfaces.NetworkStrategy;
import com.lorrelix.sdk.ad.bean.AppMeta;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Builds an ApkManager as a caller of the library does and keeps every response it delivers.
 */
public class ManagerRule {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so await can stream the list while the callback adds to it.
     */
    public final List<Response> responses = new CopyOnWriteArrayList<>();
    public DefaultDatabase database;
    public ApkManager manager;

    public ApkManager build(NetworkStrategy strategy) {
        database = new DefaultDatabase.Builder(app).setAppCreator(new AppMeta.DbCreator()).build();
        manager = new ApkManager.Builder(app).setDatabase(database).setNetworkStrategy(strategy).build();
        manager.registerCallback((request, response) -> responses.add(response));
        return manager;
    }

    public Request request(AppMeta app, int action) {
        return new Request(app, action, file(app).getAbsolutePath(), null);
    }

    public File file(AppMeta meta) {
        // App id 5 maps to 5.apk in the app's files folder.
        return new File(app.getFilesDir(), meta.getAppId() + ".apk");
    }

    public void run(AppMeta meta, int action) {
        manager.newAction(request(meta, action)).enqueue(null);
    }

    public Response await(String what, Predicate<Response> match) {
        TestSupport.await(what, () -> responses.stream().anyMatch(match));
        // Returns the first match in arrival order; await has already seen one, so get() finds it.
        return responses.stream().filter(match).findFirst().get();
    }

    public int query(AppMeta meta) throws Exception {
        return manager.queryStatus(meta, file(meta).getAbsolutePath());
    }
}
