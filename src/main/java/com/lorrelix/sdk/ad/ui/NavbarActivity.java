/*
 * Wraps each subclass screen in a shared navigation-bar layout. onCreate installs activity_navbar
 * and caches its title, back button and two containers. The overridden setContentView then puts
 * the subclass layout inside the content container instead of replacing the window. Subclasses
 * must call super.onCreate before setContentView, setTitle or the other helpers, because the
 * cached views are null until then.
 */
package com.lorrelix.sdk.ad.ui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.sdk.ad.R;

public class NavbarActivity extends BaseActivity {

    private TextView mTitle;
    private ImageView mBack;
    private ViewGroup mContentContainer;
    private ViewGroup mTitleContainer;
    private View.OnClickListener mBackListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This calls the base setContentView directly, because the override below would try to
        // inflate into mContentContainer before it has been found.
        super.setContentView(R.layout.activity_navbar);
        mTitle = findViewById(R.id.title);
        mBack = findViewById(R.id.back);
        mContentContainer = findViewById(R.id.content_container);
        mTitleContainer = findViewById(R.id.title_container);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener set through setBackListener takes the place of finishing the
                // activity.
                if (mBackListener != null) {
                    mBackListener.onClick(v);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflating with the container but attachToRoot false gives the child the container's
        // layout params, and addView then appends it.
        View childView = LayoutInflater.from(this).inflate(layoutResID, mContentContainer, false);
        mContentContainer.addView(childView);
    }

    public void setTitleAlignment(int gravity) {
        mTitle.setGravity(gravity);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setBackListener(View.OnClickListener listener) {
        this.mBackListener = listener;
    }

    public void hideTitle() {
        mTitleContainer.setVisibility(View.GONE);
    }
}
