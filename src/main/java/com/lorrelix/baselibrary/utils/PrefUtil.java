/*
 * Keeps ints and strings in one private SharedPreferences file, which prefs() looks up again on
 * every call, so callers only need some Context.
 */
package com.lorrelix.baselibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device in the SDK's shared preferences.
 */
public class PrefUtil {
    private static final String PREF_NAME = "lorrelix_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        // A key never written reads as 0, so a stored 0 and a missing key look the same.
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() makes the value readable in this process at once and writes it to disk in the
        // background.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Missing keys read as null.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
