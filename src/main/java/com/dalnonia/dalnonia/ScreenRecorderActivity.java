/*
 * Acts only as a router: after base setup it finishes itself, first starting the fast-track screen
 * unless the onboarding check returns true.
 */
package com.dalnonia.dalnonia;

import android.os.Bundle;

import app.overlay.BaseScreenActivity;

public class ScreenRecorderActivity
        extends BaseScreenActivity
{
    public static final String TAG = ScreenRecorderActivity.class.getSimpleName();

    @Override
    public String getScreenName() {
        // The screen name is the simple class name, ScreenRecorderActivity.
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches call finish(), so this activity closes right after routing.
        if (OnBoardingActivity.startIfOlderInstall(this)) {
            finish();
            return;
        } else {
            FastTrackActivity.start(this);
            finish();
            return;
        }
    }
}
