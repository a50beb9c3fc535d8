/*
 * Takes the context for network state and the request itself, so the answer can differ from one
 * request to another.
 */
package com.lorrelix.apkmanager.interfaces;

import android.content.Context;

import com.lorrelix.apkmanager.core.RequestProtocol;

/**
 * Decides whether the current network allows a request that fetches data.
 */
public interface NetworkStrategy {
    boolean allowFetchData(Context context, RequestProtocol request);
}
