/*
 * Static wrappers over android.util.Log that pass String.valueOf(msg), so a null message is logged
 * as the text "null".
 */
package com.lorrelix.baselibrary.utils;

import android.util.Log;

public class LogManager {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
