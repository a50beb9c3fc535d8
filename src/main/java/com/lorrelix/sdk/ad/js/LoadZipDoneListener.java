package com.lorrelix.sdk.ad.js;

/**
 * JsBindManager passes one to reload; its onDone loads the pending page.
 */
public interface LoadZipDoneListener {
    void onDone();
}
