/*
 * Fans one response out to a list of callbacks and moves the delivery onto the handler's thread,
 * so onResponse may be called from any thread.
 */
package com.lorrelix.apkmanager.core;

import android.os.Handler;

import java.util.List;

/**
 * Hands each response to every callback, in order, on the handler's thread.
 */
public class CompositeCallback implements Callback {
    private final Handler handler;
    /**
     * The caller's list is stored as given and read when the posted task runs, so entries added
     * before then are also called.
     */
    private final List<Callback> callbacks;

    public CompositeCallback(Handler handler, List<Callback> callbacks) {
        this.handler = handler;
        this.callbacks = callbacks;
    }

    @Override
    public void onResponse(final RequestProtocol request, final Response response) {
        // All callbacks run inside one posted task, so they see the response in list order and a
        // slow callback delays the ones after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onResponse(request, response);
                }
            }
        });
    }
}
