/*
 * Static helpers over Android system services, grouped into package, toast, network and device
 * sections. Package helpers query PackageManager or start system intents with
 * FLAG_ACTIVITY_NEW_TASK, so a non-activity context can start them. Toasts are posted to one
 * main-looper handler, so they can be requested from any thread. Lookups that fail return false,
 * 0, "none" or an empty string instead of throwing, while install, launcher and uninstall let
 * startActivity's exceptions through.
 */
package com.lorrelix.baselibrary.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {

    /**
     * Preference key for the stored id; with a different key getUUID would find nothing and create
     * a new id on a device that already has one.
     */
    private static final String KEY_UUID = "device_uuid";
    /**
     * Created with the main looper when the class loads, so every post runs on the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // ============ packages ============

    /**
     * True when the file parses as an apk.
     */
    public static boolean isValidApk(Context context, File file) {
        try {
            // isFile rules out a missing path or a directory; getPackageArchiveInfo returns null
            // for a file it cannot parse, and any exception also counts as invalid.
            return file.isFile() && context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the system installer for the apk file.
     */
    public static void install(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package archive MIME type routes the view intent to the system installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name returns false without asking PackageManager.
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launch intent, when it has one.
     */
    public static void launcher(Context context, String packageName) {
        // The launch intent is null when the package has no launcher activity or is not installed,
        // and then nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the system uninstaller for the package.
     */
    public static void uninstall(Context context, String packageName) {
        // The package: URI names the app for ACTION_DELETE.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The host app's version code.
     */
    public static int getVersionCode(Context context) {
        try {
            // Reads the host's own package; a failed lookup returns 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The channel in the host app's manifest meta-data "channel", or an empty string.
     */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in at all.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data block or no channel key the result is empty; getString also yields
            // null for a value that is not a string, such as a number, which ends up empty too.
            String channel = info.metaData == null ? null : info.metaData.getString("channel");
            return channel == null ? "" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ============ toasts ============

    public static void showShortToast(final Context context, final int resId) {
        // The post moves the toast onto the main thread whatever thread calls, and the context is
        // held until the post runs.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showLongToast(final Context context, final String msg) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ============ network ============

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both give null, which the callers treat as
        // offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Requires a connected network; one that is only connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The connected network: "wifi", "mobile", another type's name in lower case, or "none".
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile";
        return String.valueOf(info.getTypeName()).toLowerCase(Locale.US);
    }

    // ============ device ============

    /**
     * One random id, made once and kept on the device.
     */
    public static String getUUID(Context context) {
        // Locking on the class makes the read, create and store one step for callers in this
        // process, so two threads cannot each create and save a different id.
        synchronized (AppUtils.class) {
            String uuid = PrefUtil.getString(context, KEY_UUID);
            // isEmpty covers both null and an empty string, whichever PrefUtil returns for a
            // missing key.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                PrefUtil.putString(context, KEY_UUID, uuid);
            }
            return uuid;
        }
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The SIM operator's MCC and MNC, or an empty string.
     */
    public static String getOperator(Context context) {
        try {
            // A null manager throws here and is caught like any other failure, so the result is an
            // empty string.
            String operator = telephony(context).getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The identifiers below need READ_PHONE_STATE; without it, or where the system refuses, they
     * are empty.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            // A SecurityException from a missing permission is caught below, and a null answer
            // also becomes empty.
            String imei = telephony(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMSI(Context context) {
        try {
            String imsi = telephony(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        try {
            String number = telephony(context).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }
}
