/*
 * Receives each ApkManager status change passed on by CallbackManager.
 */
package com.lorrelix.sdk.ad.manager;

import com.lorrelix.apkmanager.core.Response;

public interface StatusChangedListener {

    void onChanged(Response response);
}
