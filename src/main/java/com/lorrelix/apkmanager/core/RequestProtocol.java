/*
 * The read-only view of a request that both Request and ModifiableRequest implement, so listener
 * code can accept either.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.interfaces.Config;

public interface RequestProtocol {
    AppModel model();

    int appId();

    int action();

    String downloadUrl();

    String packageName();

    String filePath();

    Config config();

}
