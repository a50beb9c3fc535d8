/*
 * Passes each broadcast this receiver gets on to listeners kept in one static list shared by every
 * instance. Each listener gets the network string from AppUtils.getNetwork. Listeners join and
 * leave through the static register and unregister calls.
 */
package com.lorrelix.sdk.ad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.baselibrary.utils.AppUtils;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final ArrayList<NetworkChangedListener> sListeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        for (NetworkChangedListener listener: sListeners) {
            listener.onNetworkChanged(AppUtils.getNetwork(context));
        }
    }

    public static void register(NetworkChangedListener listener) {
        // The list takes duplicates, so a listener registered twice is told twice and needs two
        // unregister calls.
        sListeners.add(listener);
    }

    public static void unregister(NetworkChangedListener listener) {
        sListeners.remove(listener);
    }

    public interface NetworkChangedListener{
        void onNetworkChanged(String currentNetwork);
    }
}
