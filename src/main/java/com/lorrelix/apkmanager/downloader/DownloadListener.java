/*
 * Callbacks a task sends as bytes arrive, when the stream ends, and when file creation or
 * downloading throws.
 */
package com.lorrelix.apkmanager.downloader;

import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.RequestProtocol;

public interface DownloadListener {
    void downloading(RequestProtocol request, DownloadInfo info);

    void finished(RequestProtocol request, long total);

    void failed(RequestProtocol request, Exception e);
}
