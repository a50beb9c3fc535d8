/*
 * Exposes an action's code and request, starts it through enqueue, and builds actions from
 * requests through Factory.
 */
package com.lorrelix.apkmanager.core;

/**
 * One request bound to a manager, run through the interceptor chain once enqueued.
 */
public interface Action {
    int action();

    Request request();

    void enqueue(Callback callback);

    interface Factory {
        Action newAction(Request request);
    }
}
