/*
 * Schedules download tasks keyed by download id, runs at most maxRunningTask of them at once and
 * queues the rest. download registers a task and either starts it on the executor or adds it to
 * the ready queue. Each task reports back through finished when its run ends, which frees its slot
 * and promotes queued tasks. remove cancels a task through its flag and drops it from every
 * collection. All three collections are read and changed only inside synchronized methods or
 * blocks on this instance.
 */
package com.lorrelix.apkmanager.downloader;

import android.util.SparseArray;

import com.lorrelix.apkmanager.core.RequestProtocol;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultDownloader implements Downloader {

    private final Deque<Task> runningTasks = new ArrayDeque<>();
    private final Deque<Task> readyTasks = new ArrayDeque<>();
    /**
     * Holds each registered task, running or queued, under its download id; the two deques hold
     * the same task objects.
     */
    private final SparseArray<Task> allTask = new SparseArray<>();
    private final ExecutorService executorService;
    private final ConnectFactory connectFactory;
    private final int maxRunningTask;
    private final int limitTimes;

    public DefaultDownloader(ConnectFactory connectFactory, int limitTimes) {
        this.maxRunningTask = 16;
        this.limitTimes = limitTimes;
        this.connectFactory = connectFactory;
        // Zero core threads and a SynchronousQueue mean each execute hands the task to an idle
        // thread or starts a new one, and idle threads end after 60 seconds. Concurrency is
        // bounded by maxRunningTask, set to 16 here, not by the pool.
        this.executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread result = new Thread(r, "badam softcenter");
                result.setDaemon(false);
                return result;
            }
        });
    }

    public DefaultDownloader(ConnectFactory connectFactory, ExecutorService executorService, int maxRunningTask, int limitTimes) {
        this.connectFactory = connectFactory;
        this.executorService = executorService;
        this.maxRunningTask = maxRunningTask;
        this.limitTimes = limitTimes;
    }

    @Override
    public synchronized int download(RequestProtocol request, DownloadListener listener) {
        // The task, and with it the target file, is created before the duplicate check, because
        // the id comes from the task.
        Task task = new Task(this, request, connectFactory, listener);
        int downloadId = task.getDownloadId();
        Task oldTask = allTask.get(downloadId);
        // A request whose id is already registered starts nothing and returns the existing id; the
        // new task object is dropped.
        if (oldTask != null) {
            downloadId = oldTask.getDownloadId();
        } else {
            if (runningTasks.size() >= maxRunningTask) {
                readyTasks.add(task);
            } else {
                runningTasks.add(task);
                executorService.execute(task);
            }
            allTask.put(downloadId, task);
        }
        return downloadId;
    }

    @Override
    public boolean remove(int downloadId, boolean removeFile) {
        synchronized (this) {
            Task task = allTask.get(downloadId);
            if (task != null) {
                // Only the flag is set here. The task's thread runs until it checks the flag, then
                // calls finished, which finds the entry gone or replaced and so removes nothing.
                task.interrupt(removeFile);
                runningTasks.remove(task);
                readyTasks.remove(task);
                allTask.remove(downloadId);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Called from every Task run's finally block. It frees the task's slot, unless a new task for
     * the same id has taken it, and then starts queued tasks oldest first until the limit is
     * reached again.
     */
    void finished(Task finished) {
        synchronized (this) {
            int id = finished.getDownloadId();
            Task task = allTask.get(id);
            if (task == finished) {
                runningTasks.remove(task);
                readyTasks.remove(task);
                allTask.remove(id);
            }
            if (runningTasks.size() < maxRunningTask && !readyTasks.isEmpty()) {
                Iterator<Task> iterator = readyTasks.iterator();
                while (iterator.hasNext()) {
                    Task next = iterator.next();
                    iterator.remove();
                    runningTasks.add(next);
                    executorService.execute(next);
                    // Example: with a limit of 16, 15 running after one finished and three queued,
                    // one task starts and the loop stops at 16.
                    if (!(runningTasks.size() < maxRunningTask)) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getId(int appId) {
        synchronized (this) {
            // Keys equal the request's appId, so this returns appId itself when such a task is
            // registered, else -1.
            for (int i = 0; i < allTask.size(); i++) {
                int key = allTask.keyAt(i);
                Task task = allTask.get(key);
                if (task.getRequest().appId() == appId) {
                    return key;
                }
            }
            return -1;
        }
    }

    @Override
    public int getId(RequestProtocol request) {
        return getId(request.appId());
    }

    @Override
    public boolean isRunning(int id) {
        synchronized (this) {
            Task task = allTask.get(id);
            return task != null && runningTasks.contains(task);
        }
    }

    @Override
    public boolean isPending(int id) {
        synchronized (this) {
            Task task = allTask.get(id);
            return task != null && readyTasks.contains(task);
        }
    }

    @Override
    public boolean isExist(int id) {
        synchronized (this) {
            return allTask.get(id) != null;
        }
    }

    public int getLimitTimes() {
        return limitTimes;
    }
}
