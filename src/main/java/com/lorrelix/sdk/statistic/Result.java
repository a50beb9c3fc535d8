/*
 * Gson target for the server's reply, where result 0 marks success.
 */
package com.lorrelix.sdk.statistic;

import com.google.gson.annotations.SerializedName;

public class Result {
    @SerializedName("result")
    int result;
    @SerializedName("message")
    String message;
}
