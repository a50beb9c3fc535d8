/*
 * After the framework's own onCreate, the SDK's init is called once with an example key pair and
 * the channel that sdkChannel later reports.
 */
package com.lorrelix.example;

import android.app.Application;

import com.lorrelix.sdk.ad.BadamAdSdk;

/**
 * A host app's whole part in starting the SDK: one call from its Application.
 */
public class ExampleHostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BadamAdSdk.get(this).init("example-key", "example-secret", "example");
    }
}
