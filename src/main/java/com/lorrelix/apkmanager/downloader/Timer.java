/*
 * Throttles progress reports to about limitTimes per second and computes the byte rate over each
 * elapsed interval.
 */
package com.lorrelix.apkmanager.downloader;

public class Timer {
    private long sofarBytes;
    private long rateBytes;
    private long lastTime;
    private long intervalTime;

    public Timer(int limitTimes) {
        // limitTimes 4 gives 250 ms. limitTimes 0 divides by zero as a double, giving infinity,
        // which casts to Long.MAX_VALUE, so timeIsUp never fires.
        intervalTime = (long) (1000 / ((double) limitTimes));
        lastTime = System.currentTimeMillis();
    }

    public boolean timeIsUp(long sofar) {
        long increaseSize = sofar - sofarBytes;
        long nowTime = System.currentTimeMillis();
        long elapsed = nowTime - lastTime;
        if (elapsed >= intervalTime) {
            lastTime = nowTime;
            sofarBytes = sofar;
            // The rate is over the time really elapsed, at least 1 ms: 51200 bytes in 250 ms
            // gives 204800 bytes/s.
            rateBytes = (long) ((increaseSize * 1000.0) / Math.max(1, elapsed));
            return true;
        }
        return false;
    }

    public long getRate() {
        return rateBytes;
    }
}
