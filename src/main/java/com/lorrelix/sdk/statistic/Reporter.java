/*
 * Uploads cached events and keeps the clock offset used for event timestamps. report posts work
 * onto a private "reporter" HandlerThread, so passes run one at a time: read every cached row,
 * post them as one form to the upload endpoint, and delete exactly those rows only when the
 * reply's result is 0. Any other outcome leaves the rows for the next flush. At construction it
 * also asks the server for its time asynchronously and stores the difference in mTimeDiff.
 */
package com.lorrelix.sdk.statistic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.LogManager;
import com.lorrelix.baselibrary.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class Reporter {

    private OkHttpClient mClient;
    private Gson mGson;
    private Handler mReportHandler;
    private CacheDao mDatabase;
    private BadamStatistics mStatistics;
    /**
     * Local seconds minus server seconds; volatile because the OkHttp callback thread writes it
     * while other threads read it.
     */
    private volatile long mTimeDiff;

    Reporter(BadamStatistics statistics) {
        this.mStatistics = statistics;
        this.mGson = mStatistics.gson();
        // The DAO and Gson are captured once here and not re-read later.
        this.mDatabase = statistics.database();
        this.mClient = getClientBuilder(statistics.context).build();
        HandlerThread thread = new HandlerThread("reporter");
        thread.start();
        this.mReportHandler = new Handler(thread.getLooper());
        updateTimeDiff();
    }

    public void report() {
        mReportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // reportEvents blocks this handler thread for the whole network call, so a
                    // later report waits until this pass finishes.
                    final List<CacheEvent> events = mDatabase.queryAll();
                    reportEvents(events, new ReportListener() {
                        @Override
                        public void onSucceed() {
                            // Only the list just sent is deleted, so events inserted meanwhile
                            // remain for the next pass.
                            int size = mDatabase.cleanAll(events);
                            if (mStatistics.isDebug()) {
                                LogManager.d("report", "report succeed, size: " + size);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Example: local clock 1000 s when asking, server answer 990 s, so the offset is 10; at local
     * 1100 s this returns 1090. Before the reply arrives it returns plain local seconds.
     */
    public long currentTimestamp(){
        return System.currentTimeMillis() / 1000 - getTimeDiff();
    }

    private long getTimeDiff() {
        // Zero counts as not yet known, so each call sends another request until a nonzero offset
        // arrives; the current call still returns 0.
        if (mTimeDiff == 0) {
            updateTimeDiff();
        }
        return mTimeDiff;
    }


    private void updateTimeDiff() {
        RequestBody body = new FormBody.Builder().build();
        String TIMESTAMP = "/api/event/get_timestamp/";
        Request request = new Request.Builder().url(getBaseUrl() + TIMESTAMP).post(body).build();
        // Taken when the request is built, so the offset also includes the network delay before
        // the server stamps its time.
        final long current = System.currentTimeMillis() / 1000;
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() || response.code() == 200) {
                    ResponseBody res = response.body();
                    if (res != null) {
                        try {
                            String json = res.string();
                            if (!TextUtils.isEmpty(json)) {
                                TimeDiff diff = mGson.fromJson(json, TimeDiff.class);
                                // Only result 0 updates the offset; failures and other results
                                // keep the previous value.
                                if (diff.getResult() == 0) {
                                    mTimeDiff = current - diff.getData().getTimestamp();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                response.close();
            }
        });
    }

    private synchronized void reportEvents(final List<CacheEvent> events, final ReportListener listener) {
        if (events != null && events.size() > 0) {
            // The same time string goes into both the sign and the timestamp field, so the two
            // agree.
            final String time = "" + currentTimestamp();
            final String sign = getSign(mStatistics.appKey(), time, mStatistics.secret());
            // CacheEvent's SerializedName keys shape each element, e.g.
            // {"event_map":{"DEFAULT":"42"},"event_id":"download","timestamp":1090,"seq":uuid}.
            final String event = mGson.toJson(events, new TypeToken<List<CacheEvent>>() {}.getType());
            if(mStatistics.isDebug()) {
                Toast.makeText(mStatistics.context, event, Toast.LENGTH_SHORT).show();
            }
            final FormBody.Builder builder = new FormBody.Builder()
                    .add("appkey", mStatistics.appKey())
                    .add("timestamp", time)
                    .add("sign", sign)
                    .add("events", event)
                    .add("operator", AppUtils.getOperator(mStatistics.context))
                    .add("uuid", AppUtils.getUUID(mStatistics.context))
                    .add("version", Integer.toString(mStatistics.versionCode()))
                    .add("channel", mStatistics.channel())
                    .add("project", "sdk");
            final String UPLOAD = "/api/event/junior_event_count/";
            final String uploadUrl = getBaseUrl() + UPLOAD;
            final Request request = new Request.Builder().
                    url(uploadUrl).post(builder.build()).build();
            Response response = null;
            try {
                response = mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String json = body.string();
                        if (!TextUtils.isEmpty(json)) {
                            Result result = mGson.fromJson(json, Result.class);
                            // Success needs a 2xx reply with non-empty JSON whose result is 0;
                            // anything else, including an exception, skips the listener so nothing
                            // is deleted.
                            if (result.result == 0) {
                                listener.onSucceed();
                                if (mStatistics.isDebug()) {
                                    Log.d("report", "Upload succeed!\n\t" + event);
                                }
                            } else if (mStatistics.isDebug()) {
                                Log.d("report", result.message);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("report", "Upload failed!\n\t" + event);
            } finally {
                if (response != null) {
                    // Closing in finally frees the connection on every path, including exceptions.
                    response.close();
                }
            }
        }
    }

    private OkHttpClient.Builder getClientBuilder(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read wait up to 20 seconds, writes up to 15, and OkHttp retries failed
        // connections.
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        return builder;
    }

    private String getBaseUrl() {
        // The host can be overridden with the lorrelix.stats.url system property.
        return System.getProperty("lorrelix.stats.url", "http://stats.example");
    }

    private static String getSign(String appKey, String time, String apiSecret) {
        // For appKey "k", time "100" and secret "s" the input is
        // "appkey=k&timestamp=100&appsecret=s"; the secret itself is not among the form fields
        // sent.
        return Utils.MD5(String.format("appkey=%s&timestamp=%s&appsecret=%s", appKey, time, apiSecret));
    }

    /**
     * Called only after the server accepts a batch.
     */
    private interface ReportListener {
        void onSucceed();
    }
}
