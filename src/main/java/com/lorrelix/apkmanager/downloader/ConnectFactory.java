/*
 * Opens an input stream over a byte range of a URL, with headers and parameters.
 */
package com.lorrelix.apkmanager.downloader;

import java.io.InputStream;
import java.util.Map;

public interface ConnectFactory {
    InputStream create(String url, Map<String, String> header, Map<String, String> param, long start, long end) throws Exception;
}
