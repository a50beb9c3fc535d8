/*
 * Turns a started intent into a package install or app launch, with no screen of its own. install
 * and launcher build an intent carrying an action code, the AppMeta parcelable and a position
 * string. onCreate reads these back, hands them to PackageManager.get().install or open, and then
 * finishes.
 */
package com.lorrelix.sdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lorrelix.sdk.ad.bean.AppMeta;
import com.lorrelix.sdk.ad.manager.PackageManager;

public class ActionTransActivity extends Activity{

    private static final String EXTRA_POS = "extra_pos";
    private static final String EXTRA_META_DATA = "extra_meta_data";
    private static final String EXTRA_ACTION = "extra_action";
    private static final int ACTION_INSTALL = 1;
    private static final int ACTION_LAUNCHER = 2;

    public static Intent install(Context context, AppMeta appMeta, String pos) {
        Intent intent = new Intent(context, ActionTransActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, for example when called from a service or the application
        // context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_ACTION, ACTION_INSTALL);
        intent.putExtra(EXTRA_META_DATA, appMeta);
        intent.putExtra(EXTRA_POS, pos);
        return intent;
    }

    public static Intent launcher(Context context, AppMeta appMeta, String pos) {
        Intent intent = new Intent(context, ActionTransActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_ACTION, ACTION_LAUNCHER);
        intent.putExtra(EXTRA_META_DATA, appMeta);
        intent.putExtra(EXTRA_POS, pos);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The default 0 matches neither action code, so an intent without the extra does nothing
        // and just finishes.
        int action = intent.getIntExtra(EXTRA_ACTION, 0);
        AppMeta appMeta = intent.getParcelableExtra(EXTRA_META_DATA);
        String pos = intent.getStringExtra(EXTRA_POS);
        if (action == ACTION_INSTALL) {
            PackageManager.get().install(appMeta, pos);
        } else if (action == ACTION_LAUNCHER) {
            PackageManager.get().open(appMeta, pos);
        }
        // finish runs on every path, so the activity closes right after dispatching.
        finish();
    }
}
