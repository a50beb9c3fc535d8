/*
 * A request pairs a fixed app model and file path with a changeable action code and config. The
 * named methods give each action a distinct power-of-two code through reset, changing this
 * instance and returning it for chaining. appId, downloadUrl and packageName are read from the
 * model on every call.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.interfaces.Config;

public final class Request implements RequestProtocol {
    private final AppModel model;
    private int action;
    private final String filePath;
    private Config config;

    public Request(AppModel model, int action, String filePath, Config config) {
        this.model = model;
        this.action = action;
        this.filePath = filePath;
        this.config = config;
    }

    public Request(Request request, int action) {
        // Shares the same model and config references and changes only the action code.
        this(request.model, action, request.filePath, request.config);
    }

    @Override
    public AppModel model() {
        return model;
    }

    @Override
    public int appId() {
        // Throws NullPointerException if the model is null.
        return model.getAppId();
    }

    @Override
    public int action() {
        return action;
    }

    @Override
    public String downloadUrl() {
        return model.getDownloadUrl();
    }

    @Override
    public String packageName() {
        return model.getPackageName();
    }

    @Override
    public String filePath() {
        return filePath;
    }

    @Override
    public Config config() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }


    //=============================================
    //
    //              Action 分割点
    //
    //=============================================

    public Request reset(int action) {
        // Mutates in place; any ModifiableRequest wrapping this request sees the new code
        // immediately.
        this.action = action;

        return this;
    }

    public Request cache() {
        // For example, cache() sets action to 2 and download() sets it to 1.
        return reset(2);
    }


    public Request download() {
        return reset(1);
    }

    public Request install() {
        return reset(4);
    }

    public Request cancel() {
        return reset(8);
    }

    public Request pause() {
        return reset(16);
    }

    public Request resume() {
        return reset(32);
    }

    public Request open() {
        return reset(64);
    }

    public Request retry() {
        return reset(128);
    }

    public Request uninstall() {
        return reset(256);
    }

    public Request delete() {
        return reset(512);
    }

    @Override
    public String toString() {
        return "Request{" +
                "appid=" + model.getAppId() +
                ", action=" + action +
                '}';
    }
}
