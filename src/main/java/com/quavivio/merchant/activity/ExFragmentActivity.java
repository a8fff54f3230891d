package com.quavivio.merchant.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that hold fragments.
 */
public class ExFragmentActivity extends FragmentActivity {
}
