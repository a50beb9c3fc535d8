/*
 * Gets a package name when an app is installed, updated or removed; PackageReceiver calls these.
 */
package com.lorrelix.apkmanager.core;

public interface PackageListener {
    void onInstalled(String packageName);

    void onUpdated(String packageName);

    void onUninstalled(String packageName);
}
