/*
 * Application class that adds nothing to EventBusHolder; onCreate only defers to it.
 */
package com.welbebex.android.qbook.TKW0001;

import com.welbebex.android.qbook.EventBusHolder;

public class QBookAppApplication extends EventBusHolder {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
