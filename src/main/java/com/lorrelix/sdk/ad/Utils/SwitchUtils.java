/*
 * Process-wide reader of integer weights kept through PrefUtil, bound to the application context.
 */
package com.lorrelix.sdk.ad.Utils;

import android.content.Context;

import com.lorrelix.baselibrary.utils.PrefUtil;

/**
 * Switches and weights kept on the device.
 */
public class SwitchUtils {

    private static SwitchUtils sInstance;
    private final Context mContext;

    public static synchronized SwitchUtils getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is used, reduced to the application context so that
            // no Activity is held.
            sInstance = new SwitchUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    private SwitchUtils(Context context) {
        mContext = context;
    }

    /**
     * The stored weight, 0 when none is stored.
     */
    public int getWeight(String key) {
        return PrefUtil.getInt(mContext, key);
    }
}
