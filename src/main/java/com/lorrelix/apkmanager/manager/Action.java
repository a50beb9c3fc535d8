/*
 * Lists the SDK-side actions, from download and install through delete and UPDATE_UI.
 */
package com.lorrelix.apkmanager.manager;

/**
 * A request's action as the SDK reads it; ConvertUtils maps the action codes onto it.
 */
public enum Action {
    DOWNLOAD,
    CACHE,
    INSTALL,
    CANCEL,
    PAUSE,
    RESUME,
    OPEN,
    RETRY,
    UNINSTALL,
    DELETE,
    UPDATE_UI
}
