/*
 * Matches the request's action code against bit masks of the current status code, changes the
 * shared StatusModel in place and then calls the manager's dispatcher to start or remove the task.
 * A handled request ends the chain with a valid response built on that same model, so status()
 * shows the new status. Any other request goes down the chain unchanged.
 */
package com.lorrelix.apkmanager.core.interceptors;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Interceptor;
import com.lorrelix.apkmanager.core.ModifiableRequest;
import com.lorrelix.apkmanager.core.Request;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.StatusModel;

import java.io.File;
import java.io.IOException;

/**
 * 控制下载、缓存、暂停、继续、取消和重试
 * Starts or stops the download when the request's status allows it; else hands on.
 */
public class DownloadInterceptor implements Interceptor {
    /**
     * 可以开始下载的状态：可下载、可更新、暂停、失败 (1|2|16|32)
     */
    private static final int STARTABLE_STATUS_MASK = 51;
    /**
     * 可以暂停的状态：等待、下载中 (4|8)
     */
    private static final int PAUSABLE_STATUS_MASK = 12;
    /**
     * 可以取消的状态：等待、下载中、暂停、失败 (4|8|16|32)
     */
    private static final int CANCELABLE_STATUS_MASK = 60;

    private final ApkManager manager;
    /**
     * Handed to every download the dispatcher starts, as its listener.
     */
    private final DatabaseInterceptor listener;

    public DownloadInterceptor(ApkManager manager, DatabaseInterceptor listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        ModifiableRequest request = chain.request();
        Request origin = request.getOriginRequest();
        StatusModel status = request.status();
        int action = request.action();
        // Status codes are single bits, so an & with a mask tests membership; e.g. paused 16 & 51
        // is nonzero, so a start is allowed, while downloading 8 & 51 is 0.
        int current = status.getStatus();
        // The status and event are set before the downloader starts, so a failure it reports at
        // once is not overwritten.
        if ((action == 1 || action == 2 || action == 32 || action == 128) && (current & STARTABLE_STATUS_MASK) != 0) {
            // Action 32 is reported as a resume and the other start codes as a plain download.
            request.setEvent(action == 32 ? Event.RESUME : Event.DOWNLOAD);
            status.setStatus(8);
            manager.dispatcher().download(origin, listener);
        } else if (action == 16 && (current & PAUSABLE_STATUS_MASK) != 0) {
            // Pausing leaves sofar untouched, and the output stream appends, so a later start
            // continues after the bytes already on disk.
            request.setEvent(Event.PAUSE);
            status.setStatus(16);
            manager.dispatcher().remove(origin, false);
        } else if (action == 8 && (current & CANCELABLE_STATUS_MASK) != 0) {
            // Cancelling goes back to status 1 with sofar 0; total keeps its old value.
            status.setStatus(1);
            status.setSofar(0);
            manager.dispatcher().remove(origin, true);
            // A paused download has no task left to delete its file.
            new File(request.filePath()).delete();
        } else {
            // Any other action, or a status the mask rejects, goes on unchanged; e.g. pause while
            // already paused gives 16 & 12 = 0.
            return chain.proceed(request);
        }
        // The response reads the same model, so its status() returns the code just set.
        Response response = Response.getInvalidResponse(origin, status);
        response.isValid = true;
        return response;
    }
}
