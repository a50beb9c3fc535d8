/*
 * Keeps one static table of listeners by id. On each package broadcast it copies the table under
 * the lock and calls every listener outside it. The intent's action and its EXTRA_REPLACING flag
 * decide whether onInstalled, onUpdated or onUninstalled runs, and registering again under an id
 * replaces that id's listener.
 */
package com.lorrelix.apkmanager.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.lorrelix.apkmanager.core.PackageListener;

/**
 * Receives the system's package broadcasts and tells every registered listener the package's name.
 */
public class PackageReceiver extends BroadcastReceiver {

    /**
     * Static, so listeners registered from anywhere are seen by each receiver instance the system
     * creates for a broadcast; every access locks on this array.
     */
    private static final SparseArray<PackageListener> sListeners = new SparseArray<>();

    public static void register(int id, PackageListener listener) {
        synchronized (sListeners) {
            sListeners.put(id, listener);
        }
    }

    public static void unregister(int id) {
        synchronized (sListeners) {
            sListeners.remove(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;
        // A package broadcast's data is a package: URI, whose scheme-specific part is the bare
        // package name.
        String packageName = data.getSchemeSpecificPart();
        String action = intent.getAction();
        // An update sends removed and added with EXTRA_REPLACING before replaced: only replaced counts.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        SparseArray<PackageListener> listeners;
        synchronized (sListeners) {
            // Walking a clone lets a listener register or unregister during the loop without
            // changing the array being read, and no lock is held while listeners run.
            listeners = sListeners.clone();
        }
        for (int i = 0; i < listeners.size(); i++) {
            PackageListener listener = listeners.valueAt(i);
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                listener.onUpdated(packageName);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                listener.onInstalled(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
                listener.onUninstalled(packageName);
            }
        }
    }
}
