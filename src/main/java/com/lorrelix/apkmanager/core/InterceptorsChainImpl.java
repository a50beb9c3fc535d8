/*
 * Walks a list of interceptors: each chain object is pinned to one index and carries the request
 * handed to it, and proceed runs the interceptor at that index with a chain one step further on.
 */
package com.lorrelix.apkmanager.core;

import java.io.IOException;
import java.util.List;

/**
 * Runs the interceptors in list order: each proceed hands the request to the one at index.
 */
public class InterceptorsChainImpl implements Interceptor.Chain {
    private final List<Interceptor> interceptors;
    private final int index;
    private final ModifiableRequest request;

    public InterceptorsChainImpl(List<Interceptor> interceptors, int index, ModifiableRequest request) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public ModifiableRequest request() {
        return request;
    }

    @Override
    public Response proceed(ModifiableRequest request) throws IOException {
        // Reaching past the end means every interceptor passed the request on; placing a link that
        // always answers, such as InvalidInterceptor, last keeps this from happening.
        if (index >= interceptors.size()) throw new AssertionError("no interceptor answered");
        // The next chain carries the request given here, so changes made by one interceptor reach
        // the ones after it; e.g. a chain at index 0 runs the first interceptor with a chain at
        // index 1.
        InterceptorsChainImpl next = new InterceptorsChainImpl(interceptors, index + 1, request);
        return interceptors.get(index).intercept(next);
    }
}
