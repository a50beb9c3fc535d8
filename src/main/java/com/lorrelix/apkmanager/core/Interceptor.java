/*
 * Lets each interceptor answer a request itself or pass a possibly changed request down the chain
 * through proceed.
 */
package com.lorrelix.apkmanager.core;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        ModifiableRequest request();

        Response proceed(ModifiableRequest request) throws IOException;
    }
}
