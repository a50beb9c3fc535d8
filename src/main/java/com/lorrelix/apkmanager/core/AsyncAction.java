/*
 * Runs one request as a queued background operation. enqueue joins the manager's callbacks with an
 * optional per-call callback and hands the action to the Dispatcher. When the action runs, execute
 * builds an interceptor chain (custom interceptors first, then the built-in ones) and reports a
 * single response: the chain's result, or an invalid response carrying the exception. The finally
 * block always returns the action to the Dispatcher so its appId and slot are freed.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.core.interceptors.DatabaseInterceptor;
import com.lorrelix.apkmanager.core.interceptors.DownloadInterceptor;
import com.lorrelix.apkmanager.core.interceptors.InstallOpenInterceptor;
import com.lorrelix.apkmanager.core.interceptors.InvalidInterceptor;
import com.lorrelix.apkmanager.core.interceptors.NetworkStrategyInterceptor;
import com.lorrelix.apkmanager.interfaces.NamedRunnable;
import com.lorrelix.baselibrary.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class AsyncAction extends NamedRunnable implements Action {
    private final ModifiableRequest request;
    private final ApkManager manager;
    private Callback callback;

    AsyncAction(ApkManager manager, Request outerRequest) {
        super("lorrelix downloader: " + outerRequest.appId());
        this.manager = manager;
        // The wrapper gives interceptors somewhere to store record, status and event without
        // touching the caller's Request; request() still hands back the original.
        this.request = new ModifiableRequest(outerRequest);
    }

    @Override
    public int action() {
        // Reads through to the original Request, so a reset() on it after creation changes what
        // this reports.
        return request.action();
    }

    @Override
    public Request request() {
        return request.getOriginRequest();
    }

    @Override
    public void enqueue(Callback outerCallback) {
        // Snapshot taken at enqueue time; the per-call callback goes last in the list.
        ArrayList<Callback> callbacks = new ArrayList<>();
        callbacks.addAll(manager.getCallbacks());
        if (outerCallback != null) {
            callbacks.add(outerCallback);
        }

        this.callback = new CompositeCallback(manager.mainHandler(), callbacks);
        // If an action for the same appId is already queued or running, the Dispatcher drops this
        // one and no callback ever fires.
        manager.dispatcher().enqueue(this);
    }

    @Override
    public void execute() {
        // Tells a failure inside the chain apart from one thrown by the callback, so a throwing
        // callback is not called a second time with an invalid response.
        boolean signalledCallback = false;

        try {
            Response response = getResponse();
            // 到上面为止都是没有exception异常的时候
            signalledCallback = true;
            callback.onResponse(request.getOriginRequest(), response);
        } catch (Exception e) {
            if (signalledCallback) {
                // 这时候是回调出现了exception异常
                LogManager.d("action","callback is ok");
            } else {
                // Carries whatever status the interceptors set before failing; it is null if none
                // set one.
                Response response = Response.getInvalidResponse(request.getOriginRequest(), request.status());
                response.e = e;
                callback.onResponse(request.getOriginRequest(), response);
            }
        } finally {
            // Must run on every path; otherwise the appId would stay marked and block all later
            // actions for that app.
            manager.dispatcher().finished(this);
        }
    }

    private Response getResponse() throws Exception {
        //自定义拦截器的集合 和 系统拦截器的集合
        List<Interceptor> interceptors = new ArrayList<>();
        interceptors.addAll(manager.interceptors());
        // The same DatabaseInterceptor instance goes to the install/open and download
        // interceptors, so they share its state; InvalidInterceptor is appended last.
        DatabaseInterceptor databaseInterceptor = new DatabaseInterceptor(manager, request, callback);
        interceptors.add(databaseInterceptor);
        interceptors.add(new NetworkStrategyInterceptor(manager));
        interceptors.add(new InstallOpenInterceptor(manager, databaseInterceptor));
        interceptors.add(new DownloadInterceptor(manager, databaseInterceptor));
        interceptors.add(new InvalidInterceptor());
        InterceptorsChainImpl chain = new InterceptorsChainImpl(interceptors, 0, request);
        return chain.proceed(request);
    }


}
