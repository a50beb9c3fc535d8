/*
 * Gson target for the timestamp reply; the SerializedName keys must match the JSON fields, and
 * absent fields stay 0 or null.
 */
package com.lorrelix.sdk.statistic;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of /api/event/get_timestamp/: a result code and the server's time in seconds.
 */
public class TimeDiff {
    @SerializedName("result")
    private int result;
    /**
     * data is null when the reply has no data object, so check it before reading the timestamp.
     */
    @SerializedName("data")
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("timestamp")
        private long timestamp;

        public long getTimestamp() {
            return timestamp;
        }
    }
}
