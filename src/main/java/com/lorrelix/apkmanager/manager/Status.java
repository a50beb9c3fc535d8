/*
 * Lists the statuses the page shows; START and H5 come after the eight that follow the codes, at
 * ordinals 8 and 9.
 */
package com.lorrelix.apkmanager.manager;

/**
 * An app's status as the SDK shows it; ConvertUtils maps the status codes onto it. The page gets
 * the ordinal: the first eight follow the codes 1 to 128.
 */
public enum Status {
    DOWNLOADABLE,
    UPDATABLE,
    PENDING,
    DOWNLOADING,
    PAUSE,
    FAILED,
    DOWNLOADED,
    INSTALLED,
    START,
    H5
}
