/*
 * Opens an HTTP GET for a byte range. Query parameters are merged into the URL, headers are copied
 * onto the connection, and the Range header is built from start and end. When the server ignores
 * the range, the stream is advanced to start by hand, so callers read from the requested offset
 * either way.
 */
package com.lorrelix.apkmanager.downloader;

import com.lorrelix.baselibrary.utils.Utils;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultConnectFactory implements ConnectFactory {

    @Override
    public InputStream create(String url, Map<String, String> header, Map<String, String> param, long start, long end) throws Exception {
        if (param != null && param.size() > 0) {
            url = Utils.buildUrlWithParams(url, param);
        }
        URL httpUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
        if (header != null && header.size() > 0) {
            for (String key : header.keySet()) {
                connection.setRequestProperty(key, header.get(key));
            }
        }
        // An end of 0 or less leaves the range open: start 4096 with end 0 gives bytes=4096-,
        // while end 9000 gives bytes=4096-9000.
        String requestProperty = "bytes=" + start + "-" + (end > 0 ? end : "");
        connection.setRequestProperty("Range", requestProperty);
        // Connecting, and each wait for data on a read, fail after 5 seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.connect();
        InputStream in = connection.getInputStream();
        // A server that ignores the range sends the whole file: skip the bytes before start.
        if (start > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            long left = start;
            while (left > 0) {
                long skipped = in.skip(left);
                if (skipped > 0) {
                    left -= skipped;
                } else if (in.read() != -1) {
                    left--;
                } else {
                    throw new EOFException("the file ends before " + start);
                }
            }
        }
        return in;
    }
}
