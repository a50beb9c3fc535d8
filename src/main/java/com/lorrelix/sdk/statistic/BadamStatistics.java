/*
 * Collects named events with small string maps, gives each a server-corrected timestamp and a
 * random UUID, stores it through CacheDao on a background thread, and leaves uploading to
 * Reporter. One instance is shared, and init must run before onEvent or flushCache because it
 * builds the Gson, CacheDao, Reporter and executor those calls use. Flushing happens at the end of
 * init and whenever any activity is destroyed, so cached events leave in batches rather than one
 * per call.
 */
package com.lorrelix.sdk.statistic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrelix.baselibrary.adapter.ActivityLifeAdapter;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统计工具
 */

public class BadamStatistics {

    public Context context;
    private String appKey;
    private String channel;
    private String secret;
    private Gson gson;
    private ExecutorService backExecutor;
    private CacheDao database;
    private Reporter reporter;
    private boolean isInit;
    private boolean isDebug;
    private static BadamStatistics instance;

    //单例
    public static BadamStatistics get(Context context) {
        // The first caller's context decides the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new BadamStatistics(context);
        }
        return instance;
    }

    private BadamStatistics(Context context) {
        // The application context is held so the singleton keeps no activity alive, and only an
        // Application can register the lifecycle callback below.
        this.context = context.getApplicationContext();
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityLifeAdapter() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    flushCache();
                }
            });
        }
    }

    /**
     * 初始化 必要参数
     *
     * @param key     appKey
     * @param secret  appSecret
     * @param channel channel
     */
    public void init(String key, String secret, String channel) {
        // Repeated calls are ignored, so the key, secret and channel from the first call stay in
        // force.
        if (isInit) {
            return;
        }
        this.appKey = key;
        this.secret = secret;
        this.channel = channel;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(this.secret)) {
            String msg = "appkey 和 appsecret 不能为空!";
            // Debug mode must be switched on through debug() before init for this case to only
            // show a toast; setup then carries on with the empty values.
            if (!isDebug) {
                throw new RuntimeException(msg);
            } else {
                AppUtils.showLongToast(context, msg);
            }
        }
        gson = new Gson();
        // Order matters here: Reporter's constructor reads gson() and database(), so both must be
        // assigned before it is built.
        database = new CacheDao(context);
        reporter = new Reporter(this);
        backExecutor = Executors.newCachedThreadPool();
        isInit = true;
        // Uploads whatever earlier runs left in the table.
        flushCache();
    }

    //无位置的一次计数
    public void onEvent(String event) {
        checkNull(event);
        onEvent(event, (String) null);
    }

    public void onEvent(String event, String value) {
        checkNull(event);
        onEvent(event, null, value);
    }

    //记录事件
    public void onEvent(String event, String subEvent, String value) {
        checkNull(event);
        onEvent(event, getMap(subEvent, value));
    }

    /**
     * The map is kept as given and turned into JSON only when the background task inserts the row;
     * this overload does not run checkNull itself.
     */
    public void onEvent(final String event, Map<String, String> subEvents) {
        final long timestamp = reporter.currentTimestamp();
        final String uuid = UUID.randomUUID().toString();
        final CacheEvent cacheEvent = new CacheEvent(event, timestamp, subEvents, uuid);
        if (isDebug()) {
            LogManager.d("report", "event:" + event + "\n\t" + cacheEvent.toString());
        }
        backExecutor.execute(new Runnable() {
            @Override
            public void run() {
                database.addEvent(cacheEvent);
            }
        });
    }

    /**
     * Always exactly one entry, e.g. getMap(null, "") gives {"DEFAULT": "__TIMES__"} and
     * getMap("pos", "3") gives {"pos": "3"}.
     */
    public Map<String, String> getMap(String subEvent, String value) {
        Map<String, String> events = new HashMap<>();
        events.put(TextUtils.isEmpty(subEvent) ? "DEFAULT" : subEvent,
                TextUtils.isEmpty(value) ? "__TIMES__" : value);
        return events;
    }

    public void flushCache() {
        reporter.report();
    }

    String channel() {
        return channel;
    }

    String appKey() {
        return appKey;
    }

    String secret() {
        return secret;
    }

    CacheDao database() {
        return database;
    }

    public void debug(boolean debug) {
        this.isDebug = debug;
    }

    private void checkNull(String event) {
        if (TextUtils.isEmpty(event)) {
            throw new RuntimeException("参数不能为空");
        }
    }

    Gson gson() {
        return gson;
    }

    public boolean isDebug() {
        return isDebug;
    }

    private static final int SDK_VERSION_CODE = 1;

    public int versionCode() {
        return SDK_VERSION_CODE;
    }
}
