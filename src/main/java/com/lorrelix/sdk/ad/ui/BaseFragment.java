/*
 * Empty support Fragment subclass that WebBrowseFragment builds on.
 */
package com.lorrelix.sdk.ad.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
