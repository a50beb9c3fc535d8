/*
 * Front end for downloading, installing and managing ad apps through ApkManager. Each public
 * action turns an AppMeta and a placement into a Request with a fixed file path and enqueues it.
 * Status changes come back through CallbackManager, which passes them to the registered
 * StatusChangedListeners, among them NotifyManager, StatisticsMonitor and this class. As a
 * listener, this class chains steps: a finished download is checked against its md5 and then
 * installed or deleted, and a finished install deletes the file. download first offers the app to
 * OVDownloadManager, and autoAction queries status on a background thread before choosing the next
 * action.
 */
package com.lorrelix.sdk.ad.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Request;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.Database;
import com.lorrelix.apkmanager.db.DefaultDatabase;
import com.lorrelix.apkmanager.downloader.ConnectFactory;
import com.lorrelix.apkmanager.downloader.DefaultDownloader;
import com.lorrelix.apkmanager.downloader.Downloader;
import com.lorrelix.apkmanager.interfaces.Config;
import com.lorrelix.apkmanager.manager.Status;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.Utils.BusinessUtil;
import com.lorrelix.sdk.ad.bean.AppMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class PackageManager implements StatusChangedListener {

    /**
     * Created lazily from BadamAdSdk.sContext, so the SDK context must be set before the first
     * get().
     */
    private static PackageManager MANAGER;

    private final ApkManager apkManager;

    private final Handler mBackHandler;
    private final CallbackManager callbackManager;


    public static PackageManager get() {
        if (MANAGER == null) {
            synchronized (PackageManager.class) {
                if (MANAGER == null) {
                    MANAGER = new PackageManager(BadamAdSdk.sContext);
                }
                return MANAGER;
            }
        }
        return MANAGER;
    }


    private PackageManager(Context context) {
        // The database rebuilds app rows through AppMeta.DbCreator.
        Database database = new DefaultDatabase.Builder(context).setAppCreator(new AppMeta.DbCreator())
                .build();
        Downloader downloader = new DefaultDownloader(new ConnectFactoryImpl(),
                6);
        apkManager = new ApkManager.Builder(context).setDatabase(database)
                .setNetworkStrategy(new NetworkCheck())
                .setDownloader(downloader)
                .build();
        // callbackManager must exist before the registerGlobalListener calls below, which register
        // into it.
        callbackManager = new CallbackManager();
        apkManager.registerCallback(callbackManager);

        registerGlobalListener(new NotifyManager());
        registerGlobalListener(new StatisticsMonitor());
        registerGlobalListener(this);

        // Background thread for autoAction, so queryStatus does not run on the caller's thread.
        HandlerThread thread = new HandlerThread("badam auto action");
        thread.start();
        mBackHandler = new Handler(thread.getLooper());
    }

    /**
     * Chains follow-up actions. After a valid download success, the file's md5 decides between
     * install and delete; after an install success, the file is deleted.
     */
    @Override
    public void onChanged(Response response) {
        RequestProtocol request = response.request;
        if (response.isValid) {
            AppMeta meta = (AppMeta) request.model();
            if (ConvertUtils.isDownloadSucceed(response)) {
                // pos is null when the request carried no config, that is, when it was made with
                // an empty pos.
                String pos = request.config() != null ? request.config().getPos() : null;
                if (matchesMd5(meta)) {
                    install(meta, pos);
                } else {
                    delete(meta, pos);
                }
            }
            if (ConvertUtils.isInstalledSucceed(response)) {
                delete(meta, request.config() != null ? request.config().getPos() : null);
            }
        }
    }

    /**
     * True when the app has no md5 to compare. Otherwise the file's MD5, as lowercase hex, must
     * equal the given md5, ignoring case and surrounding spaces. A missing or unreadable file
     * gives false, which leads to a delete.
     */
    private boolean matchesMd5(AppMeta meta) {
        if (meta == null || TextUtils.isEmpty(meta.getMd5())) {
            return true;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(getFilePath(meta));
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB blocks, so the whole APK never has to be held in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking keeps each byte in 0-255 so it formats as two hex digits; for example,
                // byte -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(meta.getMd5().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Every action for an app gets its path here, so all actions point at the same file. For
     * example, md5 abc gives DOWNLOAD_DIR/abc.apk, and no md5 with id 42 gives
     * DOWNLOAD_DIR/id_42.apk.
     */
    private String getFilePath(AppMeta meta) {
        String filePath;
        if (meta != null) {
            String md5 = meta.getMd5();
            // An app with no md5 gets a file of its own, named by its id
            String name = TextUtils.isEmpty(md5) ? "id_" + meta.getAppId() : md5;
            filePath = new File(BusinessUtil.DOWNLOAD_DIR, name + ".apk").getAbsolutePath();
        } else {
            filePath = "default";
        }
        return filePath;
    }


    /**
     * A config carrying pos is attached only for a non-empty pos; otherwise listeners see a null
     * config.
     */
    private Request getRequest(AppMeta meta, String pos) {
        String filePath = getFilePath(meta);
        Request request = new Request(meta, 0, filePath, null);
        if (!TextUtils.isEmpty(pos)) {
            request.setConfig(new Config.Builder().setPos(pos)
                    .build());
        }
        return request;
    }

    public void registerGlobalListener(StatusChangedListener listener) {
        callbackManager.register(listener);
    }

    public void unregisterGlobalListener(StatusChangedListener listener) {
        callbackManager.unregister(listener);
    }

    /**
     * Converts the manager's int status for the app's file into a Status; it may throw, and
     * autoAction catches that.
     */
    private Status queryStatus(AppMeta meta) throws Exception {
        String filePath = getFilePath(meta);
        int status = apkManager.queryStatus(meta, filePath);
        return ConvertUtils.statusConvert(status);
    }

    /**
     * Enqueues a reset(0) request for the app with no placement; OVDownloadManager calls this when
     * the app is handled outside the normal download.
     */
    public void enableCallback(AppMeta meta) {
        if (meta != null) {
            Request req = getRequest(meta, null);
            apkManager.newAction(req.reset(0))
                    .enqueue(null);
        }
    }


    /**
     * Default entry point: OVDownloadManager may take the download over.
     */
    public void download(AppMeta meta, String pos) {
        download(meta, pos, true);
    }

    public void download(AppMeta meta, String pos, boolean needOV) {

        if (meta == null) {
            return;
        }
        if (needOV) {
            // A true result means the dialog or the browser is handling the app, so no normal
            // download is queued.
            if (OVDownloadManager.get(BadamAdSdk.sContext).tryOVSolution(meta, pos)) {
                return;
            }
        }
        Request req = getRequest(meta, pos);
        apkManager.newAction(req.download())
                .enqueue(null);
    }

    public void cache(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).cache())
                    .enqueue(null);
        }
    }

    public void install(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).install())
                    .enqueue(null);
        }
    }

    public void pause(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).pause())
                    .enqueue(null);
        }
    }

    public void resume(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).resume())
                    .enqueue(null);
        }
    }

    public void open(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).open())
                    .enqueue(null);
        }
    }

    public void retry(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).retry())
                    .enqueue(null);
        }
    }

    public void uninstall(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).uninstall())
                    .enqueue(null);
        }
    }

    public void delete(AppMeta meta, String pos) {
        if (meta != null) {
            apkManager.newAction(getRequest(meta, pos).delete())
                    .enqueue(null);
        }
    }

    /**
     * Does nothing for a null meta. Otherwise it returns at once and lets
     * ConvertUtils.actionNormal choose the action from the current status on the background
     * thread.
     */
    public void autoAction(final AppMeta meta, final String pos) {
        if (meta == null) {
            return;
        }
        mBackHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Status status = queryStatus(meta);
                    ConvertUtils.actionNormal(PackageManager.this, meta, status, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }




    /**
     * Opens download streams for DefaultDownloader with OkHttp, starting from a byte offset.
     */
    public static class ConnectFactoryImpl implements ConnectFactory {
        private final OkHttpClient client;

        public ConnectFactoryImpl() {
            client = new OkHttpClient.Builder().build();
        }

        /**
         * Blocks the calling thread until the response arrives; the caller owns the returned
         * stream, and closing it releases the response.
         */
        @Override
        public InputStream create(String url, Map<String, String> header, Map<String, String> params, long offset, long total) throws Exception {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().get()
                    .url(url);
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    builder.addHeader(key, header.get(key));
                }
            }
            // Always sent, so offset 0 asks for bytes=0-, the whole file.
            builder.addHeader("RANGE", "bytes=" + offset + "-");
            okhttp3.Request request = builder.build();
            Call call = client.newCall(request);
            okhttp3.Response response = call.execute();
            // Non-2xx answers are closed and turned into an IOException that names the status
            // code.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("download answered " + response.code());
            }
            // A server that ignores the range sends the whole file: skip the bytes the file has
            if (offset > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                // Example: with offset 1000 and a 200 reply, the first 1000 bytes are dropped so
                // the stream lines up with the bytes already on disk.
                response.body().source().skip(offset);
            }
            return response.body().byteStream();
        }
    }

}
