/*
 * The lifecycle events a request can be tagged with while it is handled.
 */
package com.lorrelix.apkmanager.core;

public enum Event {
    DOWNLOAD,
    INSTALL,
    DOWNLOAD_SUCCEED,
    INSTALL_SUCCEED,
    UPDATE_SUCCEED,
    UNINSTALL_SUCCEED,
    PAUSE,
    RESUME,
    FAILED;


}
