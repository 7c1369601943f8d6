package com.welbebex.android.qbook.activities;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.welbebex.android.qbook.BookCallback;

/**
 * Base of every screen that hosts a DrawerController: the book and the paint screen.
 */
public abstract class DrawerHostActivity extends FragmentActivity implements BookCallback {

    /**
     * Root view of the host's layout, set by the subclass in onCreate; null before that.
     */
    protected View mainRoot;

    /** Called when the drawer's sub panel has been collapsed. */
    public void onSubPanelHidden() {
    }

    /** Called when the drawer's sub panel is opened. */
    public void onSubPanelShown() {
    }
}
