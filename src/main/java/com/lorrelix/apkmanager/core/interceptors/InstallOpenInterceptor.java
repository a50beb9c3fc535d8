/*
 * Lets the rest of the chain run first; then, only when the response came back invalid, it
 * launches install, open, uninstall or apk deletion for the request's action and marks the
 * response valid once the system call has been made. Actions are single bit values (4, 64, 256,
 * 512), and checkAbility checks each against the status carried by the response. Install and
 * uninstall register the package listener with PackageReceiver under the app id, and every
 * intercept first drops any registration left for that id. Times are set on the request's
 * RecordModel in memory; this class writes nothing to the database.
 */
package com.lorrelix.apkmanager.core.interceptors;

import android.content.Context;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Interceptor;
import com.lorrelix.apkmanager.core.ModifiableRequest;
import com.lorrelix.apkmanager.core.PackageListener;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.RecordModel;
import com.lorrelix.apkmanager.manager.PackageReceiver;
import com.lorrelix.apkmanager.utils.PackageUtils;
import com.lorrelix.baselibrary.utils.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * 控制安装、启动和卸载
 * 安装：已下载完毕尚未安装完成
 * 启动：已安装完成
 * 卸载：已安装完成
 */

public class InstallOpenInterceptor implements Interceptor {
    /**
     * 可以执行打开和卸载操作的状态
     */
    private static final int OPENABLE_STATUS_MASK = 130;

    /**
     * 安装、打开、卸载和删除安装包的操作
     */
    private static final int ACTIONS_MASK = 836;
    private final Context context;
    private final PackageListener listener;

    public InstallOpenInterceptor(ApkManager apkManager, PackageListener installedListener) {
        context = apkManager.context;
        this.listener = installedListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        ModifiableRequest request = chain.request();
        // Runs before proceeding, so a listener registered by an earlier request for this app is
        // removed even if this action registers none.
        PackageReceiver.unregister(request.appId());
        Response response = chain.proceed(request);
        // A response already made valid downstream is returned untouched.
        if (response.isValid) return response;
        final int action = request.action();
        // 836 is 4 | 64 | 256 | 512, so any other action returns the invalid response unchanged.
        if ((action & ACTIONS_MASK) == 0) return response;
        RecordModel recordModel = request.record();
        String packageName = request.packageName();
        if (!checkAbility(action, response.status())) return response;
        File file = new File(request.filePath());
        // Branches test exact equality: an action of 4 | 64 passes the mask and checkAbility but
        // matches no branch, so its response stays invalid.
        if (action == 4) {
            // Install requires an existing file that parses as an apk; otherwise the response
            // stays invalid.
            if (file.exists() && AppUtils.isValidApk(context, file)) {
                response.isValid = true;
                request.setEvent(Event.INSTALL);
                // Registering before starting the installer keeps the install broadcast from being
                // missed.
                PackageReceiver.register(request.appId(), listener); //注册监听器
                AppUtils.install(context, file);
                //记录安装记录
                recordModel.setInstallTime(PackageUtils.current());
            }
        } else if (action == 64) {
            if (AppUtils.isInstalled(context, packageName)) {
                response.isValid = true;
                AppUtils.launcher(context, packageName);
                //记录启动app记录
                recordModel.setLastOpenTime(PackageUtils.current());
            }
        } else if (action == 256) {
            if (AppUtils.isInstalled(context, packageName)) {
                PackageReceiver.register(request.appId(), listener); //注册监听器
                response.isValid = true;
                AppUtils.uninstall(context, packageName);
                //记录卸载记录
                recordModel.setLastUninstallTime(PackageUtils.current());
            }
        } else if (action == 512) {
            // Only a parseable apk is deleted; a corrupt file stays, and the response is valid
            // only if the delete succeeds.
            if (AppUtils.isValidApk(context, file)) {
                if (file.delete()) {
                    response.isValid = true;
                }
            }
        }
        return response;
    }

    /**
     * Bitwise test per action: action 64 with status 2 gives 2 & 130 = 2, so it passes; action 4
     * needs status bit 64; action 512 always passes.
     */
    private boolean checkAbility(int action, int status) {
        //如果是安装就检查状态是否为已下载完毕
        //如果是打开就检查状态是否为已安装
        //如果是卸载就检查状态是否为已安装
        //如果是删除安装包，则不判断状态
        return (action & 4) != 0 && (status & 64) != 0
                || (action & 64) != 0 && (status & (OPENABLE_STATUS_MASK)) != 0
                || (action & 256) != 0 && (status & (OPENABLE_STATUS_MASK)) != 0
                || (action & 512) != 0
                ;
    }
}
