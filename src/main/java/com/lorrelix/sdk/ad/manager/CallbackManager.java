/*
 * Receives every response from the apk manager, prints its error's stack trace if it has one, and
 * hands it to each registered StatusChangedListener in registration order.
 */
package com.lorrelix.sdk.ad.manager;

import com.lorrelix.apkmanager.core.Callback;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;

import java.util.ArrayList;

public class CallbackManager implements Callback {

    private ArrayList<StatusChangedListener> mHardListeners = new ArrayList<>();

    CallbackManager() {

    }

    @Override
    public void onResponse(RequestProtocol request, Response response) {
        // A response must carry the very request it answers; any other pairing throws.
        if (request != response.request)
            throw new RuntimeException("this action is bad");

        if (response.e != null)
            response.e.printStackTrace();

        for (StatusChangedListener listener : mHardListeners)
            listener.onChanged(response);
    }

    void register(StatusChangedListener listener) {
        mHardListeners.add(listener);
    }

    void unregister(StatusChangedListener listener) {
        mHardListeners.remove(listener);
    }
}
