/*
 * Holds one download's byte counts and rate; getPercent turns the counts into a whole percent.
 */
package com.lorrelix.apkmanager.core;

/**
 * Progress of one download in bytes; rate is in bytes per second.
 */
public class DownloadInfo {
    public long total;
    public long sofar;
    public long rate;

    public int getPercent() {
        // A total of zero or less gives 0 instead of dividing by zero; e.g. 512 of 2048 bytes
        // gives 25, and any fraction is cut off.
        return total <= 0 ? 0 : (int) (sofar * 100 / total);
    }
}
