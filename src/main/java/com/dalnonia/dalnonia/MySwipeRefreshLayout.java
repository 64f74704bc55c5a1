package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;

import app.overlay.Preferences;

import d.y.a.e_2;

/**
 * Pull to refresh stays off while the online preference is off, whatever enabled state is set.
 */
public class MySwipeRefreshLayout extends e_2 {
    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && Preferences.isOnlinePref(getContext());
    }
}
