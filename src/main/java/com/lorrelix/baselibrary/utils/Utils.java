/*
 * Small helpers: creating a file along with its folders, appending an encoded query to a URL, and
 * the hex MD5 of a string.
 */
package com.lorrelix.baselibrary.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Utils {

    /**
     * Creates the file and its folders; true when it exists afterwards (an existing file is kept).
     */
    public static boolean createNewFile(File file) throws IOException {
        File parent = file.getParentFile();
        // A parent that is null or already there is left alone; the method returns false only when
        // mkdirs cannot make the parent.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        return file.exists() || file.createNewFile();
    }

    /**
     * Appends the params to the url as an encoded query.
     */
    public static String buildUrlWithParams(String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        // Pairs are appended in the map's iteration order, and a null value is sent empty, as
        // "k=".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(separator)
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            // Every pair after the first is joined with '&'.
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * The MD5 of the text's UTF-8 bytes as lower-case hex.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff", and %02x pads
                // 10 to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
