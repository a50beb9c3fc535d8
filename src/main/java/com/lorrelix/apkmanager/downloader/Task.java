/*
 * Downloads one request into its target file, resuming from the file's current length. run opens a
 * ranged stream from the factory and copies it in 8192-byte chunks. During the copy it reports
 * progress only after more than 100 KB since the last check and once the timer interval has
 * passed. interrupt sets a volatile flag that run polls between steps, so a cancel ends the run
 * without a failed callback. Whatever the outcome, run hands the task back to its downloader.
 */
package com.lorrelix.apkmanager.downloader;

import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.baselibrary.utils.LogManager;
import com.lorrelix.baselibrary.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class Task implements Runnable {

    private final RequestProtocol request;
    private final DownloadListener listener;
    private final DefaultDownloader downloader;
    private final File file;
    private final DownloadInfo mInfo;
    private final ConnectFactory factory;
    private volatile boolean interrupt;
    private volatile Timer mTimer;
    private final long offset;
    private final int downloadId;
    private final int maxInterval;
    private final int limit;

    Task(DefaultDownloader downloader, RequestProtocol request, ConnectFactory factory, DownloadListener listener) {
        this.request = request;
        this.listener = listener;
        this.downloader = downloader;
        this.downloadId = request.appId();
        this.file = new File(request.filePath());
        this.mInfo = new DownloadInfo();
        mInfo.total = request.model().getSize();
        this.factory = factory;
        // 102400 bytes: progress since the last check must exceed this before the timer is asked.
        this.maxInterval = 1024 * 100;
        this.limit = downloader.getLimitTimes();
        try {
            if (!Utils.createNewFile(file)) {
                throw new RuntimeException("can't create target file");
            }
        } catch (Exception e) {
            interrupt(true);
            listener.failed(request, e);
        }
        // Read after any deletion above, so a failed file gives offset 0, while an existing
        // partial file sets the resume point.
        this.offset = file.length();
    }

    @Override
    public void run() {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Created per run, so the first interval counts from when the thread starts.
            mTimer = new Timer(limit);
            if (interrupt) {
                throw new InterruptedException();
            }
            listener.downloading(request, mInfo);
            mInfo.sofar = offset;
            in = factory.create(request.downloadUrl(), null, null, mInfo.sofar, mInfo.total);
            if (interrupt) {
                throw new InterruptedException();
            }
            out = new SuperFileBufferedOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            int progress = 0;
            while (!interrupt) {
                // read can block, so the flag is checked again before writing, and a cancelled
                // task writes no more data.
                read = in.read(buffer);
                if (interrupt) {
                    throw new InterruptedException();
                }
                if (read == -1) {
                    listener.downloading(request, mInfo);
                    out.flush();
                    // finished receives the expected size from the model, not the count of bytes
                    // read.
                    listener.finished(request, mInfo.total);
                    return;
                }
                out.write(buffer, 0, read);
                progress += read;
                mInfo.sofar += read;
                if (progress <= maxInterval) {
                    continue;
                }
                progress = 0;
                if (mTimer.timeIsUp(mInfo.sofar)) {
                    mInfo.rate = mTimer.getRate();
                    listener.downloading(request, mInfo);
                }
                if (interrupt) {
                    throw new InterruptedException("");
                }
            }
            // Leaving the loop means the flag was set; throwing joins the quiet-stop path below.
            throw new InterruptedException();
        } catch (InterruptedException e) {
            LogManager.d("task", "stop to downloading task");
        } catch (Exception e) {
            listener.failed(request, e);
        } finally {
            // The streams are closed and the slot released, whether the run finished, failed or
            // was cancelled.
            close(in);
            close(out);
            downloader.finished(this);
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }

    int getDownloadId() {
        return downloadId;
    }

    void interrupt(boolean removeFile) {
        interrupt = true;
        if (removeFile) file.delete();
    }

    RequestProtocol getRequest() {
        return request;
    }

    public DownloadInfo queryInfo() {
        return mInfo;
    }
}
