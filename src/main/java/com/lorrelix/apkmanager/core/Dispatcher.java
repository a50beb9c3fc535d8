/*
 * Runs AsyncActions on a thread pool, allowing at most 16 at once, and ensures only one action per
 * appId is in progress. enqueue marks the appId in mActioning, then starts the action or parks it
 * in the ready queue. finished clears the mark, removes the action from the running queue, and
 * promotes waiting actions in FIFO order. download and remove bypass the queues but still mark and
 * unmark the appId, so an enqueue for an app being downloaded this way is dropped.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.downloader.DownloadListener;
import com.lorrelix.apkmanager.downloader.Downloader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Dispatcher {
    /**
     * Fixed at 16 in this code; actions beyond it wait in readyAsyncActions.
     */
    private int maxRequests = 16;
    // Running asynchronous calls.
    private final Deque<AsyncAction> runningAsyncActions = new ArrayDeque<>();
    // Ready asynchronous calls in the order they'll be run.
    private final Deque<AsyncAction> readyAsyncActions = new ArrayDeque<>();
    private ExecutorService executorService;
    // 正在处理中的appId
    private final Set<Integer> mActioning = new HashSet<>();
    private final ApkManager mApkManager;

    Dispatcher(ApkManager apkManager) {
        this.mApkManager = apkManager;
    }

    private synchronized ExecutorService executorService() {

        if (executorService == null) {
            // 这个是一个可以无限增加线程的CachedThreadPool
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread result = new Thread(r, "badam softcenter");
                    // Non-daemon threads keep the JVM alive while work is pending.
                    result.setDaemon(false);
                    return result;
                }
            });
        }

        return executorService;
    }


    /**
     * 该方法的作用是将发来的请求存放到指定的唯一执行队列
     */
    synchronized void enqueue(AsyncAction asyncAction) {
        int appId = asyncAction.request().appId();
        // Ready-queued actions also hold their appId, so a duplicate of a waiting action is
        // dropped as well.
        if (mActioning.contains(appId)) {
            return;
        } else {
            addActioning(appId);
        }
        if (runningAsyncActions.size() < maxRequests) {
            runningAsyncActions.add(asyncAction);
            executorService().execute(asyncAction);
        } else {
            readyAsyncActions.add(asyncAction);
        }
    }

    /**
     * 根据上面的执行结果情况从队列中移除对应的action
     */
    void finished(AsyncAction asyncAction) {
        synchronized (this) {
            // The appId is cleared first, so a new enqueue for the same app is accepted as soon as
            // this lock is released.
            removeActioning(asyncAction.request().appId());
            synchronized (this) {
                if (!runningAsyncActions.remove(asyncAction)) {
                    // Fails loudly if the action was never in the running queue, for example when
                    // finished is called twice.
                    throw new RuntimeException("can't remove actions");
                }
                //开始队列中下一个任务
                promoteActions();
            }
        }
    }

    public void download(Request request, DownloadListener listener) {
        // The appId is marked before the download starts and released only on failed or finished;
        // progress updates keep the mark.
        addActioning(request.appId());
        mApkManager.downloader().download(request, new DownloadListener() {
            @Override
            public void failed(RequestProtocol request, Exception e) {
                listener.failed(request, e);
                // The caller's listener runs before the mark is cleared, so it still sees the app
                // as in progress.
                removeActioning(request.appId());
            }

            @Override
            public void downloading(RequestProtocol request, DownloadInfo downloadInfo) {
                listener.downloading(request, downloadInfo);
            }

            @Override
            public void finished(RequestProtocol request, long totalTime) {
                listener.finished(request, totalTime);
                removeActioning(request.appId());
            }
        });
    }

    public boolean remove(Request request, boolean removeFile) {
        // The mark is cleared whether or not the downloader actually removes anything.
        removeActioning(request.appId());
        Downloader downloader = mApkManager.downloader();
        return downloader.remove(downloader.getId(request.appId()), removeFile);
    }

    private synchronized void addActioning(int appId) {
        mActioning.add(appId);
    }

    private synchronized void removeActioning(int appId) {
        mActioning.remove(appId);
    }

    /**
     * 开始队列中的任务
     */
    private void promoteActions() {
        // Called only while holding the dispatcher lock. For example, with 16 running and 3 ready,
        // one finishing leaves 15, this moves one ready action in to reach 16, then stops with 2
        // still waiting.
        if (runningAsyncActions.size() >= maxRequests) return; // Max capacity.
        if (readyAsyncActions.isEmpty()) return; // No ready calls to promote.
        for (Iterator<AsyncAction> i = readyAsyncActions.iterator(); i.hasNext(); ) {
            AsyncAction call = i.next();
            i.remove();
            runningAsyncActions.add(call);
            executorService().execute(call);

            if (runningAsyncActions.size() >= maxRequests) return; // Reached max capacity.
        }
    }
}
