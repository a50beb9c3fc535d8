/*
 * Holds the shared services each action uses: database, network strategy, downloader,
 * interceptors, registered callbacks, a dispatcher, a background handler and a main handler.
 * Instances come only from Builder. Builder requires a database and a network strategy, and falls
 * back to a default downloader. newAction wraps a Request in an AsyncAction, which reads these
 * members when it enqueues and runs. The Dispatcher keeps a back-reference so it can reach the
 * downloader.
 */
package com.lorrelix.apkmanager.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.db.Database;
import com.lorrelix.apkmanager.downloader.DefaultConnectFactory;
import com.lorrelix.apkmanager.downloader.DefaultDownloader;
import com.lorrelix.apkmanager.downloader.Downloader;
import com.lorrelix.apkmanager.interfaces.NetworkStrategy;
import com.lorrelix.apkmanager.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkManager implements Action.Factory {
    private final Database database;
    private final NetworkStrategy networkStrategy;
    /**
     * A plain list with no locking. AsyncAction.enqueue copies it, so register or unregister calls
     * made afterwards do not affect an action that is already enqueued.
     */
    private final List<Callback> mCallbacks;
    private final Dispatcher dispatcher;
    private final Downloader downloader;
    private final Handler workHandler;
    private final Handler mainHandler;
    private final ArrayList<Interceptor> interceptors;
    public final Context context;

    private ApkManager(Builder builder) {
        this.context = builder.context;
        this.database = builder.database;
        // This is the Builder's own list, not a copy, so interceptors added to the Builder after
        // build() also reach this manager.
        this.interceptors = builder.interceptors;
        this.networkStrategy = builder.networkStrategy;
        this.downloader = builder.downloader;
        mCallbacks = new ArrayList<>();
        // The Dispatcher constructor only stores this reference, so passing this before the
        // handlers are assigned leaves nothing half-read.
        this.dispatcher = new Dispatcher(this);

        HandlerThread workerThread = new HandlerThread("lorrelix");
        // The thread must be started before getLooper(); posts to workHandler then run in order on
        // this single background thread.
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
        // A no-argument Handler binds to the calling thread's Looper, so build() has to run on a
        // thread that has one (normally the main thread), or the constructor throws.
        mainHandler = new Handler();
    }

    @Override
    public Action newAction(Request request) {
        // Each call returns a fresh action. Repeats for the same appId are not filtered here but
        // dropped later by Dispatcher.enqueue.
        return new AsyncAction(this, request);
    }


    public Database database() {
        return database;
    }

    public NetworkStrategy networkStrategy() {
        return networkStrategy;
    }

    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public Handler workHandler() {
        return workHandler;
    }

    public Downloader downloader() {
        return downloader;
    }

    /**
     * 查询apk状态
     */
    public int queryStatus(AppModel model, String filePath) throws Exception {
        // Wraps the path in a File and lets PackageUtils.parseStatus decide the status. Any
        // exception it throws propagates, and a null filePath fails in the File constructor.
        return PackageUtils.parseStatus(context, model, new File(filePath), downloader(), database);
    }

    Handler mainHandler() {
        return mainHandler;
    }

    List<Callback> getCallbacks() {
        // Returns the live list; callers that iterate while others register should copy it first,
        // as AsyncAction does.
        return mCallbacks;
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    ArrayList<Interceptor> interceptors() {
        return interceptors;
    }

    public static class Builder {
        private Context context;
        private Database database;
        private NetworkStrategy networkStrategy;
        private ArrayList<Interceptor> interceptors;
        private Downloader downloader;
        /**
         * Used only when build() creates the default downloader; it is ignored if setDownloader
         * supplied one.
         */
        public int callbackLimitForDownloading;

        public Builder(Context context) {
            this.context = context;
            interceptors = new ArrayList<>();
            callbackLimitForDownloading = 5;
        }

        public Builder setDatabase(Database database) {
            this.database = database;
            return this;
        }

        public Builder setNetworkStrategy(NetworkStrategy networkStrategy) {
            this.networkStrategy = networkStrategy;
            return this;
        }

        /**
         * Custom interceptors run in the order added, ahead of all built-in interceptors that
         * AsyncAction appends.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder setDownloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setCallbackLimitForDownloading(int callbackLimitForDownloading) {
            this.callbackLimitForDownloading = callbackLimitForDownloading;
            return this;
        }

        public ApkManager build() {
            if (database == null) {
                throw new RuntimeException("must custom define yourself database.");
            }
            if (networkStrategy == null) {
                throw new RuntimeException("must set net work strategy");
            }
            if (downloader == null) {
                // The default downloader receives the callback limit, which defaults to 5.
                downloader = new DefaultDownloader(new DefaultConnectFactory(),callbackLimitForDownloading);
            }

            return new ApkManager(this);
        }
    }
}
