/*
 * Starts downloads keyed by an id, cancels them with optional file deletion, and reports whether
 * an id is running, queued or registered.
 */
package com.lorrelix.apkmanager.downloader;

import com.lorrelix.apkmanager.core.RequestProtocol;

public interface Downloader {

    int download(RequestProtocol request, DownloadListener listener);

    boolean remove(int downloadId, boolean isRemoveFile);

    int getId(int appId);

    int getId(RequestProtocol request);

    boolean isRunning(int id);

    boolean isPending(int id);

    boolean isExist(int id);
}
