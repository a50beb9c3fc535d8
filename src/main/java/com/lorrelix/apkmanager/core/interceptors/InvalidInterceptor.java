/*
 * Ends the chain without calling proceed and answers with the request's current status model, code
 * 0, no event, and isValid left false.
 */
package com.lorrelix.apkmanager.core.interceptors;

import com.lorrelix.apkmanager.core.Interceptor;
import com.lorrelix.apkmanager.core.ModifiableRequest;
import com.lorrelix.apkmanager.core.Response;

/**
 * The chain's last link: no interceptor acted, so the answer is the request's status, invalid.
 */
public class InvalidInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) {
        ModifiableRequest request = chain.request();
        return Response.getInvalidResponse(request.getOriginRequest(), request.status());
    }
}
