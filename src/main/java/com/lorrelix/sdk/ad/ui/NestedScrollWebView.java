/*
 * Subclass of the com.tencent.smtt WebView that answers scroll checks from the view holding the
 * page.
 */
package com.lorrelix.sdk.ad.ui;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * The web screen's WebView. It tells whether its page can still scroll, so the pull-to-refresh
 * around it starts only at the page's top.
 */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Answers from getView(), the inner view, so callers see that view's scroll position.
        return getView().canScrollVertically(direction);
    }
}
