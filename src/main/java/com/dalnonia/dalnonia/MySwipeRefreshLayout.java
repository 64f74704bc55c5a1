/*
 * Pull-to-refresh layout that reports itself enabled only while its normal enabled flag is set and
 * Preferences.isOnlinePref holds for its context.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;

import app.overlay.Preferences;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && Preferences.isOnlinePref(getContext());
    }
}
