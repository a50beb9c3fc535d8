/*
 * Empty FragmentActivity subclass that NavbarActivity and its subclasses build on.
 */
package com.lorrelix.sdk.ad.ui;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

}
