/*
 * Shows one URL in a NestedScrollWebView inside a pull-to-refresh layout, with a progress bar and
 * a tap-to-retry error view, and lets a JsBindManager drive the page. onCreate reads the arguments
 * set by newInstance, and onCreateView builds the views. onActivityCreated then creates the
 * manager, gives it the refresh layout and this fragment as LoadPageListener, and starts the first
 * load. After that the manager's callbacks update progress and error display. Refreshes and error
 * taps both reload mUrl through the manager.
 */
package com.lorrelix.sdk.ad.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.js.JsBindManager;

public class WebBrowseFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, JsBindManager.LoadPageListener,
        View.OnClickListener, TextWatcher {

    private JsBindManager mJsBindManager;
    private String mUrl;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mProgressBar;
    private ViewGroup mErrorContainer;
    private NestedScrollWebView mWebView;
    private boolean mHasJsClose;

    /**
     * An empty URL throws at once. QbSdk.forceSysWebView is called when QbSdk reports its core is
     * not yet initialised, before any web view is built.
     */
    public static WebBrowseFragment newInstance(String url, boolean hasJsClose) {
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException("Load url can't be null");
        }
        WebBrowseFragment fragment = new WebBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("js_close", hasJsClose);
        fragment.setArguments(bundle);
        if (!QbSdk.isTbsCoreInited()){
            QbSdk.forceSysWebView();
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, so the fragment has to be made through newInstance.
        mUrl = bundle.getString("url");
        mHasJsClose = bundle.getBoolean("js_close", true);
    }

    /**
     * Subclasses can override this, but the layout must still contain every id looked up in
     * onCreateView.
     */
    protected int getLayoutResourceId() {
        return R.layout.fragment_web_browse;
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResourceId(), container, false);
        mProgressBar = root.findViewById(R.id.loading_progress_bar);
        mErrorContainer = root.findViewById(R.id.error_container);
        final EditText editText = root.findViewById(R.id.debug_url);
        editText.setVisibility(View.GONE);

        FrameLayout webContainer = root.findViewById(R.id.webView_container);
        View view = inflater.inflate(R.layout.web_container, webContainer, false);
        webContainer.addView(view);
        // The web view is built with BadamAdSdk.sContext rather than the fragment's activity.
        mWebView = new NestedScrollWebView(BadamAdSdk.sContext);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.addView(mWebView);
        mRefreshLayout.setOnRefreshListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must come after onCreateView, since the manager needs mWebView and mRefreshLayout.
        mJsBindManager = getJsBindManager(getActivity(), mWebView);
        mJsBindManager.setPullRefreshView(mRefreshLayout);
        mJsBindManager.setLoadPageListener(this);
        load();
    }

    /**
     * Subclasses can override this factory to bind their own JsBindManager.
     */
    protected JsBindManager getJsBindManager(Activity activity, WebView webView) {
        return new JsBindManager(activity, webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mJsBindManager != null)
            mJsBindManager.destroy();
    }

    @Override
    public void onRefresh() {
        load();
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    public void load() {
        // Before onActivityCreated the manager is null, so calling load then does nothing.
        if (mJsBindManager != null) {
            mJsBindManager.reloadPage(mUrl);
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String url) {
        // The error view stays visible until showProgress hides it on the next load. Tapping it
        // goes through onClick to onRefresh.
        mErrorContainer.setVisibility(View.VISIBLE);
        mErrorContainer.setOnClickListener(this);
    }

    @Override
    public void showProgress() {
        mErrorContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout, so the page does not shift when it hides.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void progress(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_container) {
            onRefresh();
        }
    }

    public NestedScrollWebView getWebView() {
        return mWebView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typed text replaces mUrl, so the next load or refresh opens it.
        mUrl = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPageFinished() {
        // When js_close is false the bar hides once the page finishes. Otherwise it stays until
        // hideProgress is called.
        if (!mHasJsClose) {
            hideProgress();
        }
    }

    public JsBindManager getJsBindManager() {
        return mJsBindManager;
    }
}
