/*
 * Gates actions 1, 2, 32 and 128 on the manager's network strategy, passing every other action
 * straight down the chain. When the strategy refuses, the chain is cut short with an invalid
 * response built from the request's current status.
 */
package com.lorrelix.apkmanager.core.interceptors;

import com.lorrelix.apkmanager.core.ApkManager;
import com.lorrelix.apkmanager.core.Interceptor;
import com.lorrelix.apkmanager.core.ModifiableRequest;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.db.StatusModel;
import com.lorrelix.apkmanager.interfaces.NetworkStrategy;

import java.io.IOException;

/**
 * NetworkStrategyInterceptor只对某些会发起网络请求的状态生效。
 * 在这里判断当前网络状态是否适宜执行当前操作
 */

public class NetworkStrategyInterceptor implements Interceptor {

    /**
     * Both fields are set once in the constructor; the strategy is read from the manager at
     * construction.
     */
    private ApkManager mApkManager;
    private NetworkStrategy mNetworkStrategy;

    public NetworkStrategyInterceptor(ApkManager apkManager) {
        this.mApkManager = apkManager;
        mNetworkStrategy = mApkManager.networkStrategy();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        ModifiableRequest request = chain.request();
        StatusModel status = request.status();

        int action = request.action();
        // Only actions 1, 2, 32 and 128 are checked against the network strategy. All others pass
        // straight through.
        if (action != 1 && action != 2 && action != 32 && action != 128) {
            return chain.proceed(request);
        }

        // A refusal never calls the rest of the chain, so no later interceptor sees the request.
        if (mNetworkStrategy.allowFetchData(mApkManager.context, request.getOriginRequest()))
            return chain.proceed(request);
        return Response.getInvalidResponse(request.getOriginRequest(), status, 0);
    }
}
