/*
 * Loads or creates the app's record and status rows before the rest of the interceptor chain runs,
 * reconciles the stored app model with the request's model and the local apk file, and then keeps
 * the status row current as download and package events arrive. intercept must run before any
 * download callback, because failed, downloading and finished read the status field it sets, and
 * finished also uses the record. Each callback sets a new status value, builds a valid Response
 * from the shared status and passes it to callback. Package events are filtered by package name
 * and handled on the manager's work handler.
 */
package com.lorrelix.apkmanager.core.interceptors;

import android.os.Handler;
import android.text.TextUtils;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Callback;
import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Interceptor;
import com.lorrelix.apkmanager.core.ModifiableRequest;
import com.lorrelix.apkmanager.core.PackageListener;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.db.RecordModel;
import com.lorrelix.apkmanager.db.StatusModel;
import com.lorrelix.apkmanager.downloader.DownloadListener;
import com.lorrelix.apkmanager.utils.PackageUtils;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.LogManager;

import java.io.File;
import java.io.IOException;

/**
 * 获取request的status值，并随着下载安装过程更新
 */

public class DatabaseInterceptor implements Interceptor, DownloadListener, PackageListener {
    private static final String TAG = DatabaseInterceptor.class.getSimpleName();
    private final ModifiableRequest request;
    private final ApkManager manager;
    /**
     * Null until intercept assigns it; afterwards every callback mutates this same object, so
     * responses and database writes share one status instance.
     */
    private volatile StatusModel status;
    /**
     * Seeded from the request here, then replaced in intercept by the database row or by a fresh
     * model when no row exists.
     */
    private volatile RecordModel record;
    /**
     * Last progress seen by downloading; it is attached to every later response, including those
     * for failure and finish.
     */
    private volatile DownloadInfo info;
    private final Callback callback;
    private final Handler workHandler;

    public DatabaseInterceptor(ApkManager manager, ModifiableRequest request, Callback callback) {
        this.request = request;
        this.manager = manager;
        this.callback = callback;
        workHandler = manager.workHandler();
        record = request.record();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        AppModel model = request.model();
        String packageName = request.packageName();
        int action = request.action();

        // These two checks sit outside the try, so they escape as RuntimeException rather than
        // being wrapped in IOException.
        if (TextUtils.isEmpty(packageName)) throw new RuntimeException("package names is empty " + model.getPackageName());
        if (action < 0) throw new RuntimeException("action can't less 0");

        try {
            boolean recordIsNull = false;
            // recordIsNull decides at the end whether the record is inserted or updated.
            record = manager.database().getRecord(request.appId());
            if (record == null) {
                recordIsNull = true;
                record = new RecordModel(request.appId(), packageName);
            }
            request.setRecord(record);

            status = manager.database().queryStatus(request.appId());
            if (status == null) {
                // With no stored row a status with fixed default values is created; it is only
                // written once the chain returns a valid response.
                status = new StatusModel(record.getAppId(), 32, -1L, 1L, packageName);
            }
            // The current status is always recomputed from the model, the apk file, the downloader
            // and the database, overriding whatever value the stored row had.
            int originStatus = parseStatus(request);
            if (originStatus != status.getStatus()) {
                status.setStatus(originStatus);
            }
            request.setStatus(status);

            Response response = null;
            File file = new File(request.filePath());
            AppModel storedModel = manager.database().getApp(request.appId());
            // Built up front but returned only when a stale or unparsable apk cannot be deleted,
            // in which case the chain is never called.
            Response invalidResponse = Response.getInvalidResponse(request.getOriginRequest(), status, 1);
            if (storedModel == null) {
                // 数据库中没有该应用：先写入数据库，本地文件存在但无法解析时删除，删除失败则返回无效响应
                manager.database().addApp(model);
                if (file.exists()) {
                    if (!AppUtils.isValidApk(manager.context, file)) {
                        if (!file.delete()) {
                            response = invalidResponse;
                        }
                        LogManager.d(TAG, "intercept: db not have, so delete apk");
                    }
                }
            } else {
                // The stored app row is rewritten only when the incoming model says it needs to
                // be.
                if (model.requestUpdateDb(storedModel)) {
                    manager.database().updateApp(model);
                }

                if (TextUtils.isEmpty(model.getMd5())) throw new RuntimeException("not find md5 for " + request.appId());
                // A different md5 marks the local apk as stale, so it is deleted. If an existing
                // file can't be deleted, the chain is skipped.
                if (!model.getMd5().equals(storedModel.getMd5())) {
                    if (file.exists() && !file.delete()) {
                        response = invalidResponse;
                    }
                    LogManager.d(TAG, "intercept: md5 not same");
                }
            }

            // The rest of the chain runs only if no invalid response was chosen above.
            if (response == null) {
                response = chain.proceed(request);
            }
            // The status is written to the database, then re-parsed in memory after the chain's
            // work, and the record is inserted or updated depending on whether it was loaded.
            if (response.isValid) {
                //更新status的状态和response的状态，并写入记录
                response.setEvent(request.event());
                updateStatus(status);
                status.setStatus(parseStatus(request));
                if (recordIsNull) {
                    addRecord(record);
                } else {
                    updateRecord(record);
                }
            }
            return response;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void updateRecord(RecordModel record) {
        manager.database().updateRecord(record);
    }

    private void addRecord(RecordModel record) {
        manager.database().addRecord(record);
    }

    /**
     * Write failures are printed and swallowed, so a database error never interrupts a callback or
     * intercept.
     */
    private void updateStatus(StatusModel status) {
        try {
            manager.database().updateStatus(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects callbacks for any request object other than this interceptor's original request. It
     * sets the status to aim, copies total and sofar only when info is given, and marks the
     * response valid even on failure so the exception reaches callback. The status is persisted
     * before the response is delivered.
     */
    private void buildResponseAndUpdate(RequestProtocol request, int aim, DownloadInfo info, Event event, Exception exception) {
        if (this.request.getOriginRequest() != request)
            throw new AssertionError("not a same request object.");
        // 更新Model的状态，并且新建Response，并交付
        status.setStatus(aim);
        if (info != null) {
            status.setTotal(info.total);
            status.setSofar(info.sofar);
        }
        Response response = Response.getInvalidResponse(request, status);
        response.e = exception;
        response.isValid = true;
        response.setEvent(event);
        if (this.info != null) {
            response.setInfo(this.info);
        }
        updateStatus(status);
        callback.onResponse(this.request.getOriginRequest(), response);
    }

    @Override
    public void failed(RequestProtocol request, Exception e) {
        // Failure stores the same value used as the default for a missing row; no info is passed,
        // so the progress fields keep their last values.
        buildResponseAndUpdate(request, 32, null, Event.FAILED, e);
    }

    @Override
    public void downloading(RequestProtocol request, DownloadInfo infoNew) {
        this.info = infoNew;
        // info is stored first so the response built below carries this same progress.
        buildResponseAndUpdate(request, 8, infoNew, null, null);
    }

    @Override
    public void finished(RequestProtocol request, long total) {
        // The finish time goes on the record after the response has been delivered, then the
        // record row is updated.
        buildResponseAndUpdate(request, 64, null, Event.DOWNLOAD_SUCCEED, null);
        record.setFinishDownloadTime(PackageUtils.current());
        updateRecord(record);
    }

    @Override
    public void onInstalled(String packageName) {
        simpleHandle(packageName, Event.INSTALL_SUCCEED);
    }

    @Override
    public void onUpdated(String packageName) {
        simpleHandle(packageName, Event.UPDATE_SUCCEED);
    }

    @Override
    public void onUninstalled(String packageName) {
        simpleHandle(packageName, Event.UNINSTALL_SUCCEED);
    }

    private void simpleHandle(String packageName, final Event event) {
        // Package broadcasts for other packages are ignored.
        if (!TextUtils.equals(packageName, request.packageName())) {
            //不是自己返回的包名，也就是说不是回调以此请求为目的的广播
            return;
        }
        // Parsing and database writes run on the manager's work handler, not on the thread that
        // delivered the broadcast.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Default used when parsing throws; it is the same value failed stores.
                int status = 32;
                try {
                    status = PackageUtils.parseStatus(manager.context, request.model(), new File(request.filePath()), manager.downloader(), manager.database());
                } catch (Exception e) {
                    //解析失败则保持默认状态
                }
                DatabaseInterceptor.this.status.setStatus(status);

                Response res = Response.getInvalidResponse(request.getOriginRequest(), DatabaseInterceptor.this.status);
                res.isValid = true;
                res.setEvent(event);
                // Unlike buildResponseAndUpdate, the response is delivered before the status is
                // written.
                callback.onResponse(request.getOriginRequest(), res);
                updateStatus(DatabaseInterceptor.this.status);

                // The install time is stored only when this request's action is 4 and the
                // re-parsed status is 128.
                if (request.action() == 4 && status == 128) {
                    record.setInstalledSucceedTime(PackageUtils.current());
                    updateRecord(record);
                }
            }
        });
    }

    /**
     * Same status computation used on entry to intercept and after the chain returns.
     */
    private int parseStatus(RequestProtocol request) throws Exception {
        return PackageUtils.parseStatus(manager.context, request.model(), new File(request.filePath()), manager.downloader(), manager.database());
    }
}
