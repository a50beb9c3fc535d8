/*
 * Loads a zip of web content into an in-memory map of entry name to Content and serves entries
 * from it by request path. reload first asks the server through an OkHttp client with a disk
 * cache. A failed or unreadable download falls back to the zip copy kept in the app's files, and
 * that falls back to a zip bundled in assets; every source reports to the same once-only listener.
 * initLoader must run first, or getInstance returns null.
 */
package com.lorrelix.sdk.ad.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lorrelix.baselibrary.utils.LogManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZipContentLoader {


    private static final int MAX_CACHE_SIZE = 20971520; // 20mb

    public static final String TAG = ZipContentLoader.class.getSimpleName();

    private static ZipContentLoader sInst;

    public static void initLoader(Context ctx) {

        // A system property can point the loader at another zip; without it the built-in address
        // is used.
        String url = System.getProperty("lorrelix.h5.url", "http://appmarket.adsdk.example/h5/dist-acsdk.zip");

        sInst = new ZipContentLoader(ctx, url, "webs.zip");
    }

    public static ZipContentLoader getInstance() {
        return sInst;
    }

    /**
     * Wall-clock time of the last zip read in full; the reload timer compares it with the reload's
     * start to tell whether any source has answered yet.
     */
    private volatile long mLastTime = 0;

    @SuppressLint("DefaultLocale")
    private ZipContentLoader(Context ctx, String remoteURL, String assetsName) {

        mContext = ctx;
        mRemoteURL = remoteURL;
        mAssetsName = assetsName;
        // The copy of the last zip stays in the app's own files, where no other app can change it.
        mExternalPath = String.format("%s/zipcache_%d.dat", ctx.getFilesDir(), remoteURL.hashCode());
        // The OkHttp cache goes in the external cache directory when one exists, else in the
        // internal cache. String.hashCode can be negative, so the name may read like
        // zipcache_-123.dat.
        mCacheFilePath = String.format("%s/zipcache_%d.dat", ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir(), remoteURL.hashCode());

        initHTTPClients();

    }

    private void initHTTPClients() {

        File cacheFile = new File(mCacheFilePath);
        Cache cache = new Cache(cacheFile, MAX_CACHE_SIZE);

        mHTTPClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();
    }

    /**
     * True once any source has produced a non-empty zip; it never turns false again.
     */
    public boolean loaded() {

        return mEntryMap != null;
    }

    /**
     * The wrapper fires the caller's listener at most once, even when both the HTTP answer and the
     * timeout fallback succeed, though a later source may still replace the entries. If every
     * source fails, the listener is never called.
     */
    public void reload(final LoadZipDoneListener listener, long timeout) {

        final long beginTime = System.currentTimeMillis();
        final LoadZipDoneListener internalListener = new LoadZipDoneListener() {
            boolean done = false;

            @SuppressLint("DefaultLocale")
            @Override
            public synchronized void onDone() {
                LogManager.d(TAG, String.format("calling onDone done %s costTime %d ms", done ? "true" : "false", (System.currentTimeMillis() - beginTime)));
                if (!done) {
                    listener.onDone();
                    done = true;
                }
            }
        };

        loadViaHTTP(internalListener);

        // A timeout of zero or less relies on the HTTP chain alone, with no timer.
        if (timeout > 0) {

            final Timer t = new Timer();
            TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {

                    // Example: a reload starting at 1000 ms whose download is read at 1200 ms sets
                    // mLastTime to 1200, so the fallback is skipped; if nothing was read,
                    // mLastTime is still below 1000 and the stored file is loaded.
                    if (beginTime > mLastTime) {

                        loadFromExternalStore(internalListener);
                    }
                    t.cancel();
                }
            };

            t.schedule(timeoutTask, timeout);
        }
    }

    private void loadViaHTTP(final LoadZipDoneListener listener) {

        // A max-age of one second lets OkHttp answer from its cache only with a copy at most a
        // second old; otherwise the server is asked, and it may confirm the cached copy.
        final Request req = new Request.Builder()
                .url(mRemoteURL)
                .cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.SECONDS).build())
                .build();

        Call call = mHTTPClient.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                LogManager.e(TAG, "load via http fail", e);

                loadFromExternalStore(listener);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean loaded = false;
                try {
                    if (!response.isSuccessful()) {

                        LogManager.d(TAG, String.format("load via http fail code %d message %s", response.code(), response.message()));
                        loadFromExternalStore(listener);
                    } else {
                        byte[] rspBytes = response.body().bytes();
                        // first load from memory
                        initEntries("http", new ByteArrayInputStream(rspBytes));
                        loaded = true;
                        LogManager.d(TAG, String.format("load via http cache %s network %s success",
                                response.cacheResponse() != null ? "YES" : "NO", response.networkResponse() != null ? "YES" : "NO"));
                        listener.onDone();

                        // The stored file is rewritten only when the server took part in the
                        // answer, and only after the listener has fired. A failed write keeps the
                        // new entries and takes no fallback, since loaded is already true.
                        if (response.networkResponse() != null) {

                            // got data from http store in external store
                            File outf = new File(mExternalPath);
                            outf.createNewFile();
                            FileOutputStream fos = new FileOutputStream(mExternalPath);
                            try {
                                fos.write(rspBytes);
                            } finally {
                                fos.close();
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // a body that could not be read or parsed falls back like a failed request
                    if (!loaded) {
                        loadFromExternalStore(listener);
                    }
                }
            }
        });
    }

    /**
     * Reads the zip kept in the app's files; a missing file, an unreadable zip or an empty one
     * sends the request on to the bundled asset.
     */
    private void loadFromExternalStore(LoadZipDoneListener listener) {

        try (InputStream ins = new FileInputStream(mExternalPath)) {
            initEntries("sdcard", ins);
            LogManager.d(TAG, "load from external store success");
            listener.onDone();
        } catch (IOException e) {
            LogManager.e(TAG, "load from external store fail", e);
            loadFromAssets(listener);
        }
    }

    /**
     * Last source: reads the zip named by mAssetsName from the app's assets. A failure here is
     * only printed, so the listener is not called.
     */
    private void loadFromAssets(LoadZipDoneListener listener) {

        InputStream ins = null;
        try {
            ins = mContext.getResources().getAssets().open(mAssetsName);
            initEntries("assets", ins);
            listener.onDone();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {

                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Context mContext;

    private String mRemoteURL;
    private String mAssetsName;
    private String mExternalPath;
    private String mCacheFilePath;

    /**
     * Replaced as a whole by initEntries, and volatile so the HTTP, timer and getContent threads
     * see a fully built map.
     */
    private volatile Map<String, Content> mEntryMap;
    private OkHttpClient mHTTPClient;

    private String mZipSource = "unknown";

    /**
     * The entries replace the current ones only once the whole zip is read; a zip that can't be
     * read throws and leaves them as they were.
     */
    private void initEntries(String source, InputStream ins) throws IOException {

        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(ins));
            Map<String, Content> entries = new ConcurrentHashMap<>();
            while (true) {
                ZipEntry ze;
                if (null == (ze = zis.getNextEntry())) {
                    break;
                }

                // Directory entries are skipped; a duplicate name keeps the later entry's bytes.
                if (!ze.isDirectory()) {

                    // load the entry's bytes to its end; its size is -1 when a data descriptor holds it
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zis.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    byte[] contentBytes = bytes.toByteArray();

                    // each entry is stored under its name in the zip
                    String name = ze.getName();
                    String mimetype = Content.guessMimeType(name);

                    Content content = new Content(mimetype, contentBytes);
                    entries.put(name, content);

                    zis.closeEntry();
                }
            }

            // A zip with only directories, or none at all, counts as a failure so the caller moves
            // to the next source.
            if (entries.isEmpty()) {
                throw new ZipException("no entries in the zip from " + source);
            }
            // The finished map is published in one volatile write, and mLastTime is set only after
            // it, for the reload timer.
            mEntryMap = entries;
            mZipSource = source;
            mLastTime = System.currentTimeMillis();

        } catch (Exception e) {
            // Every failure, parse errors included, surfaces as IOException, which is what the
            // fallback callers catch.
            throw new IOException(e);
        }

    }

    /**
     * Maps a request path to a zip entry, returning null when no zip is loaded or nothing matches.
     * entry must not be null, since contains is called on it first.
     */
    public Content getContent(String entry) {

        // The query is dropped: "js/app.js?v=3" looks up "js/app.js".
        if (entry.contains("?")) {
            int queryStart = entry.indexOf('?');
            if (queryStart >= 0) {

                entry = entry.substring(0, queryStart);
            }
        }

        Content c = null;
        if (mEntryMap == null) {

            LogManager.d(TAG, String.format("get entry %s no map return null", entry));
        } else {

            // An empty path means the root page, and a trailing slash means that folder's index,
            // so "docs/" becomes "docs/index.html".
            if (TextUtils.isEmpty(entry))
                entry = "index.html";
            else if (entry.endsWith("/"))
                entry = entry + "index.html";

            c = mEntryMap.get(entry);
            if (c != null) {

                LogManager.d(TAG, String.format("get entry %s from %s success", entry, mZipSource));
            } else {

                // A path without a trailing slash may still name a folder: "docs" misses first,
                // then matches "docs/index.html".
                entry = entry + "/index.html";
                c = mEntryMap.get(entry);
                LogManager.d(TAG, String.format("get entry %s from %s %s", entry, mZipSource, c != null? "FOUND" : "NOT-FOUND" ));
            }
        }

        return c;
    }
}
