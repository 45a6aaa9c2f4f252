package com.welvazo.baseilertu.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the signed-out screens. It sets the screen's layout and shows getActivityTitle() as
 * the window title, in the action bar when the theme has one.
 */
public abstract class GuestActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setTitle(getActivityTitle());
    }

    protected abstract int getLayoutId();

    protected abstract String getActivityTitle();
}
