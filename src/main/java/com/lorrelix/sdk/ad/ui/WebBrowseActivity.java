/*
 * Hosts a WebBrowseFragment under the nav bar to show one URL. startWebView packs the URL, an
 * optional title and two flags into the intent. onCreate rejects an empty URL, applies the title
 * rule and adds the fragment only when no fragment with that tag was restored. A back press first
 * walks the web view's history when going back is enabled, may then be held by the fragment's
 * JsBindManager, and only otherwise closes the activity.
 */
package com.lorrelix.sdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;

import com.lorrelix.sdk.ad.R;
import com.lorrelix.sdk.ad.js.JsBindManager;

public class WebBrowseActivity extends NavbarActivity {

    private WebBrowseFragment mFragment;
    private boolean mGoBack;

    /**
     * hasJsClose becomes the fragment's js_close argument, and goBack decides whether back steps
     * through web history. An empty title is left out, so onCreate reads null for it.
     */
    public static void startWebView(Context context, String loadUrl, String title, boolean hasJsClose, boolean goBack) {
        Intent intent = new Intent(context, WebBrowseActivity.class);
        intent.putExtra("url", loadUrl);
        intent.putExtra("js_close", hasJsClose);
        intent.putExtra("go_back", goBack);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browse);
        Intent intent = getIntent();
        String loadUrl = intent.getStringExtra("url");
        // Without the extra, back navigation through web history is on by default.
        mGoBack = intent.getBooleanExtra("go_back", true);
        if (TextUtils.isEmpty(loadUrl)) {
            // The check runs inside onCreate, so starting this activity without a URL crashes it.
            throw new RuntimeException("Load url can't be empty.");
        }
        setTitleBar(intent.getStringExtra("title"));
        FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its fragment back from the saved state.
        mFragment = (WebBrowseFragment) fm.findFragmentByTag("web_browse_fragment");
        if (mFragment == null) {
            mFragment = getWebBrowseFragment(loadUrl, intent.getBooleanExtra("js_close", true));
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment, mFragment, "web_browse_fragment");
            transaction.commit();
        }
    }

    /**
     * Subclasses can override this to supply their own fragment type.
     */
    protected WebBrowseFragment getWebBrowseFragment(String url, boolean hasJsClose) {
        return WebBrowseFragment.newInstance(url, hasJsClose);
    }

    /**
     * There are three cases: a null or empty title leaves a blank title with the bar shown, a
     * single space hides the whole title bar, and any other text is shown centered.
     */
    private void setTitleBar(String title) {
        if (TextUtils.isEmpty(title)) {
            setTitle("");
        } else if (title.equals(" ")) {
            hideTitle();
        } else {
            setTitle(title);
            setTitleAlignment(Gravity.CENTER);
        }
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null) {
            // For example, with mGoBack true and two pages visited, back returns to the first page
            // and the activity stays open.
            if (mGoBack && mFragment.getWebView() != null && mFragment.getWebView().canGoBack()) {
                mFragment.getWebView().goBack();
                return;
            } else if (mFragment.getJsBindManager() != null && !mFragment.getJsBindManager().isCanBackFinished()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
