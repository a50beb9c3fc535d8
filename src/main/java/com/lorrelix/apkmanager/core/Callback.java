/*
 * Gets one request's response; CompositeCallback fans a response out to several of these.
 */
package com.lorrelix.apkmanager.core;

public interface Callback {
    void onResponse(RequestProtocol request, Response response);
}
