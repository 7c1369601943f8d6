/*
 * Splash screen built on SplashBaseActivity; its only own choice is that getNextActivityClass
 * names MainActivity as the activity to open next.
 */
package com.welbebex.android.qbook.TKW0001;

import android.os.Bundle;

import com.welbebex.android.qbook.activities.SplashBaseActivity;

public class SplashActivity extends SplashBaseActivity {

    @Override
    protected Class<?> getNextActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
