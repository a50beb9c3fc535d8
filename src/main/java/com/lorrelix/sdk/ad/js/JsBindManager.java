/*
 * Bridges an ad web page to native code: the constructor configures the web view, installs this
 * object as a JavaScript interface and subscribes to package-status and network events. The page
 * calls the @JavascriptInterface methods for device data, downloads and event reports; onChanged
 * and onNetworkChanged answer by posting "javascript:" calls to the main thread, which reach the
 * page only after it calls setJsLoadOk. URLs under FAKE_PREFIX_URL are answered from the zip
 * loader when it holds the file. destroy releases the web view and both listener registrations.
 */
package com.lorrelix.sdk.ad.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.lorrelix.apkmanager.core.DownloadInfo;
import com.lorrelix.apkmanager.core.RequestProtocol;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.manager.Status;
import com.lorrelix.baselibrary.utils.AppUtils;
import com.lorrelix.baselibrary.utils.LogManager;
import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.manager.ConvertUtils;
import com.lorrelix.sdk.ad.manager.PackageManager;
import com.lorrelix.sdk.ad.manager.StatusChangedListener;
import com.lorrelix.sdk.ad.receiver.NetworkChangeReceiver;
import com.lorrelix.sdk.ad.ui.WebBrowseActivity;
import com.lorrelix.sdk.statis.Statistics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;

public class JsBindManager implements StatusChangedListener, NetworkChangeReceiver.NetworkChangedListener {
    public static final String FAKE_PREFIX_URL = "https://ad-sdk.example/";
    private static final String JS_BIND_OBJECT = "js_bind_object";
    /**
     * Starts true; only the page changes it, and the host reads it through isCanBackFinished.
     */
    private boolean canBackFinished = true;
    private PackageManager mPackageManager;
    private Activity mActivity;
    private WebView mWebView;
    /**
     * App ids the page asked about through query, each mapped to 1; onChanged forwards updates
     * only for these.
     */
    private SparseIntArray mRegisterIds;
    private Gson mGson;
    private LoadPageListener mLoadPageListener;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread even when posted from the
     * JavaScript bridge thread or a download callback.
     */
    private Handler mHandler;
    /**
     * Gate for invokeJsFunc: false until the page calls setJsLoadOk and never reset, so updates
     * fired before that are dropped, not queued.
     */
    private boolean mJsIsOk;
    private View mPullRefreshView;
    /**
     * True until the first FAKE_PREFIX_URL load; reloadPage uses it to choose whether the zip is
     * reloaded and which second argument reload gets.
     */
    private boolean mFirstTimeLoadZip;
    private ZipContentLoader mZipContentLoader;

    @SuppressLint("SetJavaScriptEnabled")
    public JsBindManager(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
        mHandler = new Handler(Looper.getMainLooper());
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(false);
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCachePath(mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(mActivity.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(mActivity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Every public method marked @JavascriptInterface becomes callable from the page as
        // js_bind_object.name(...).
        mWebView.addJavascriptInterface(this, JS_BIND_OBJECT);
        // Both clients hold this manager through weak references, so the web view keeping them
        // alive does not keep the manager reachable.
        mWebView.setWebViewClient(new XWebViewClient(this));
        mWebView.setWebChromeClient(new XWebChromeClient(this));

        mFirstTimeLoadZip = true;
        mPackageManager = PackageManager.get();
        mRegisterIds = new SparseIntArray();
        // These two registrations are undone only in destroy; without that call the manager keeps
        // receiving callbacks.
        mPackageManager.registerGlobalListener(this);
        NetworkChangeReceiver.register(this);
        mZipContentLoader = ZipContentLoader.getInstance();
        mGson = new Gson();

    }

    /**
     * Detaches the view from its parent before destroying it, then nulls the field so runnables
     * still queued on the handler find no view and skip their load or script call.
     */
    public void destroy() {
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        NetworkChangeReceiver.unregister(this);
        mPackageManager.unregisterGlobalListener(this);
    }

    public void setLoadPageListener(LoadPageListener listener) {
        mLoadPageListener = listener;
    }

    public void setPullRefreshView(View view) {
        mPullRefreshView = view;
    }

    /**
     * Gson throws on malformed JSON; a null result becomes a RuntimeException too, so bridge
     * methods never pass a null AppMeta on.
     */
    private AppMeta getAppMeta(String json) {
        AppMeta appMeta = mGson.fromJson(json, AppMeta.class);
        if (appMeta == null) {
            throw new RuntimeException("json convert appMeta error");
        }
        return appMeta;
    }

    @JavascriptInterface
    public String sdkChannel(){
        return BadamAdSdk.get(mActivity).sdkChannel();
    }

    @JavascriptInterface
    public String uuid(){
        return AppUtils.getUUID(BadamAdSdk.sContext);
    }

    /**
     * The id is registered before enableCallback so any update fired from that call already passes
     * the check in onChanged.
     */
    @JavascriptInterface
    public void query(String appInfo) {
        AppMeta appMeta = getAppMeta(appInfo);
        mRegisterIds.put(appMeta.getAppId(), 1);
        mPackageManager.enableCallback(appMeta);
    }

    @JavascriptInterface
    public void autoAction(String appInfo, String pos) {
        AppMeta appMeta = getAppMeta(appInfo);
        mPackageManager.autoAction(appMeta, pos);
    }

    @JavascriptInterface
    public void cancel(String appInfo, String pos) {
        AppMeta appMeta = getAppMeta(appInfo);
        mPackageManager.cache(appMeta, pos);
    }

    @JavascriptInterface
    public boolean isInstalled(String packageName) {
        return AppUtils.isInstalled(mActivity, packageName);
    }

    @JavascriptInterface
    public String getIMEI() {
        return AppUtils.getIMEI(mActivity);
    }

    @JavascriptInterface
    public String getIMSI() {
        return AppUtils.getIMSI(mActivity);
    }

    @JavascriptInterface
    public String getUUID() {
        return AppUtils.getUUID(mActivity);
    }

    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getOperator() {
        return AppUtils.getOperator(mActivity);
    }

    @JavascriptInterface
    public String getPhoneNumber() {
        return AppUtils.getPhoneNumber(mActivity);
    }


    @JavascriptInterface
    public void startNewWebView(String url, String title, boolean hasJsClose, boolean goBack) {
        WebBrowseActivity.startWebView(mActivity, url, title, hasJsClose, goBack);
    }

    @JavascriptInterface
    public void reportEvent(String key, String name, String value) {
        Statistics.onJsEvent(key, name, value);
    }

    /**
     * value must be a JSON object of string pairs, such as {"a":"1"}; a parse failure is printed
     * and the event is dropped.
     */
    @JavascriptInterface
    public void reportEvent(String key, String value) {
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = mGson.fromJson(value, type);
            Statistics.onJsEvent(key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showProgress() {
        if (mLoadPageListener != null) {
            // Posted so the listener always runs on the UI thread, whether the call came from the
            // page's bridge or from onPageStarted.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadPageListener.showProgress();
                }
            });
        }
    }

    @JavascriptInterface
    public void hideProgress() {
        if (mLoadPageListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadPageListener.hideProgress();
                }
            });
        }
    }


    @JavascriptInterface
    public void setJsLoadOk() {
        // Called by the page once its callback functions exist; from then on invokeJsFunc delivers
        // updates.
        mJsIsOk = true;
    }

    @JavascriptInterface
    public String getNetworkType() {
        // Gives an empty string when no network is available, otherwise what AppUtils.getNetwork
        // reports.
        return !AppUtils.isAvailable(mActivity) ? "" : AppUtils.getNetwork(mActivity);
    }

    @JavascriptInterface
    public void allowPullRefresh(String isAllow) {
        try {
            // parseBoolean never throws: only "true" in any letter case enables pull refresh;
            // anything else, null included, disables it.
            boolean allow = Boolean.parseBoolean(isAllow);
            if (mPullRefreshView != null){
                mPullRefreshView.setEnabled(allow);
            }
        } catch (Exception e) {

        }

    }

    @JavascriptInterface
    public int getVersionCode() {
        return AppUtils.getVersionCode(mActivity);
    }

    @JavascriptInterface
    public void reloadPage(final String url) {
        if (QbSdk.isTbsCoreInited()){
            QbSdk.unForceSysWebView();
        }
        // Pages under FAKE_PREFIX_URL are served from the zip package, which is reloaded before loading
        if (url.startsWith(FAKE_PREFIX_URL) && (!mFirstTimeLoadZip || !mZipContentLoader.loaded())){
            // The URL is loaded only inside onDone, moved onto the UI thread, so the page waits
            // for the loader to call back.
            mZipContentLoader.reload(new LoadZipDoneListener() {
                @Override
                public void onDone() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null){
                                mWebView.loadUrl(url);
                            }
                        }
                    });
                }
            }, mFirstTimeLoadZip ? 1500L : 0L);
            // Cleared right after starting the reload, so a second call arriving before onDone
            // already takes the 0L path.
            mFirstTimeLoadZip = false;
        }else{
            // The page calls this on the bridge's thread, and the web view takes calls on the UI thread only
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView != null){
                        mWebView.loadUrl(url);
                    }
                }
            });
            // A direct prefixed load also ends the first-load state, so every later prefixed load
            // reloads the zip.
            if (url.startsWith(FAKE_PREFIX_URL)){
                mFirstTimeLoadZip = false;
            }
        }
    }

    public String getChannel() {
        return AppUtils.getChannel(mActivity);
    }

    @JavascriptInterface
    public void clipboard(String label, String value) {
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, value);
        // With no clipboard service nothing is copied and no error reaches the page.
        if (cm != null) {
            cm.setPrimaryClip(clipData);
        }
    }

    @JavascriptInterface
    public void finishActivity() {
        if (mActivity != null) mActivity.finish();
    }

    @JavascriptInterface
    public void setCanBackFinished(boolean canBackFinished) {
        this.canBackFinished = canBackFinished;
    }

    public boolean isCanBackFinished() {
        return canBackFinished;
    }

    @Override
    public void onChanged(Response resp) {
        Status status = ConvertUtils.statusConvert(resp.status());
        DownloadInfo info = resp.info();
        RequestProtocol request = resp.request;
        AppMeta appMeta = (AppMeta) request.model();
        int appId = request.appId();
        // SparseIntArray.get returns 0 for unknown ids, so apps never queried fail the register ==
        // 1 check.
        int register = mRegisterIds.get(appId);
        // Escaped to stand inside the script's single-quoted string as the very JSON text
        String converted = mGson.toJson(appMeta, AppMeta.class).replace("\\", "\\\\").replace("'", "\\'");
        if (register == 1){
            if (status == Status.DOWNLOADING){
                // Without download info the page gets 0 of 1 rather than a zero total.
                long total = info == null ? 1 : info.total;
                long sofar = info == null ? 0 : info.sofar;
                int action = request.action();
                // Progress goes out only for positive actions other than 2; any other action sends
                // nothing while downloading.
                if (action > 0 && action != 2 ){
                    onDownloading(converted, sofar, total);
                }
            }else if(info != null && status != null){
                onStatusChanged(converted, status.ordinal());
            }
        }

    }

    @Override
    public void onNetworkChanged(String network) {
        // The network name goes between single quotes as the function's only argument.
        String method = "onNetworkStatusChanged('" + network + "')";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeJsFunc(getJsFuncMethod(method));
            }
        });

    }
    private void onStatusChanged(String appMeta, int status) {
        // With ordinal 3 this builds onStatusChanged('{...}','3'), so the status reaches the page
        // as a string, not a number.
        String method = "onStatusChanged('" +
                appMeta + "','" + status + "')";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeJsFunc(getJsFuncMethod(method));
            }
        });

    }

    private void onDownloading(String appMeta, long soFar, long total) {
        // Counts are quoted too, e.g. onDownloading('{...}','512','1024').
        String method = "onDownloading('" + appMeta + "','"
                + soFar + "','" + total + "')";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeJsFunc(getJsFuncMethod(method));
            }
        });
    }

    private String getJsFuncMethod(String call) {
        // e.g. "onStatusChanged('{...}','3')" becomes "javascript:onStatusChanged('{...}','3');",
        // the URL form the older-API path loads.
        return "javascript:" + call + ";";
    }

    /**
     * Runs on the main thread from handler posts. Below JELLY_BEAN_MR2 the script goes through
     * reloadPage as a javascript: URL, which takes the direct-load branch since it lacks the
     * prefix; newer versions evaluate it and log the returned value.
     */
    private void invokeJsFunc(final String method) {
        if (!mJsIsOk) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            reloadPage(method);
        } else if (mWebView != null) {
            mWebView.evaluateJavascript(method, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    LogManager.d("js_return", s);
                }
            });
        }
    }

    /**
     * e.g. FAKE_PREFIX_URL + "js/app.js" asks the loader for "js/app.js"; a miss or another host
     * returns null so the caller falls back to the normal load. Every hit is labelled UTF-8
     * whatever its bytes.
     */
    private WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith(FAKE_PREFIX_URL)){
            String path = url.substring(FAKE_PREFIX_URL.length());
            Content content = mZipContentLoader.getContent(path);
            if (content != null){
                return new WebResourceResponse(content.getMimetype(), "UTF-8", content.getInputStream());
            }
        }
        return null;
    }

    /**
     * Routes navigation, serves zip content and forwards page lifecycle to the manager's listener;
     * each callback does nothing once the manager has been collected.
     */
    public static class XWebViewClient extends WebViewClient {
        private WeakReference<JsBindManager> mJsRef;

        XWebViewClient(JsBindManager jsBindManager) {
            mJsRef = new WeakReference<>(jsBindManager);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try{
                // Non-http links are handed to other apps
                if(!url.startsWith("http")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    JsBindManager jsBindManager = mJsRef.get();
                    if (jsBindManager != null) {
                        jsBindManager.mActivity.startActivity(intent);
                    }
                    return true;
                }
            } catch(Exception e) {
                // No app takes the link: the page stays, as the web view can't show it either
                e.printStackTrace();
                return true;
            }
            // Loaded explicitly because returning true stops the view's own navigation.
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            JsBindManager jsBindManager = mJsRef.get();
            WebResourceResponse response = null;
            if (jsBindManager != null){
                response = jsBindManager.shouldInterceptRequest(request);
                if (response != null){
                    return response;
                }
            }
            // Falls back to default handling when the manager is gone or the file is not in the
            // zip.
            return super.shouldInterceptRequest(webView, request);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            JsBindManager jsBindManager = mJsRef.get();
            if (jsBindManager != null && jsBindManager.mLoadPageListener != null) {
                jsBindManager.mLoadPageListener.onPageFinished();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            JsBindManager jsBindManager = mJsRef.get();
            if (jsBindManager != null) {
                // Goes through showProgress, which posts to the main thread.
                jsBindManager.showProgress();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            final JsBindManager jsBindManager = mJsRef.get();
            if (jsBindManager != null && jsBindManager.mLoadPageListener != null) {
                // The listener gets the raw error code, description and failing URL, on the main
                // thread.
                jsBindManager.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        jsBindManager.mLoadPageListener.onReceivedError(errorCode, description, failingUrl);

                    }
                });

            }
        }
    }

    /**
     * Forwards load progress to the listener and writes page console output to the log.
     */
    public static class XWebChromeClient extends WebChromeClient {
        private WeakReference<JsBindManager> mManager;

        XWebChromeClient(JsBindManager manager) {
            mManager = new WeakReference<>(manager);
        }

        /**
         * Returns null once the manager is collected or no listener is set.
         */
        LoadPageListener getListener() {
            LoadPageListener listener = null;
            final JsBindManager manager = mManager.get();
            if (manager != null) {
                listener = manager.mLoadPageListener;
            }
            return listener;
        }

        @Override
        public void onProgressChanged(WebView webView, final int progress) {
            JsBindManager manager = mManager.get();
            if (manager != null) {
                // The listener is looked up inside the runnable, so the one current when the post
                // runs is used, not the one present when progress changed.
                manager.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadPageListener listener = getListener();
                        if (listener != null) {
                            listener.progress(progress);
                        }
                    }
                });
            }

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            int line = consoleMessage.lineNumber();
            String sourceID = consoleMessage.sourceId();
           LogManager.d("JsManager", message + " -- From line "
                    + line + " of "
                    + sourceID);
            return super.onConsoleMessage(consoleMessage);
        }
    }
    /**
     * Implemented by the host; showProgress, hideProgress, progress and onReceivedError arrive on
     * the main thread through the handler, while onPageFinished does not.
     */
    public interface LoadPageListener {
        void showProgress();
        void hideProgress();
        void progress(int newProgress);

        void onPageFinished();
        void onReceivedError(int errorCode, String description, String failingUrl);
    }

}
