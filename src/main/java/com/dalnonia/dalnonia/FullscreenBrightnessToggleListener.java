/*
 * On each click, reads the switch's new checked state and stores it as the
 * full-brightness-in-fullscreen preference through the application context; the clicked view must
 * be a Switch.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Preferences;

/**
 * The full-brightness-in-fullscreen switch.
 */
final class FullscreenBrightnessToggleListener implements View.OnClickListener {
    final Context context;

    FullscreenBrightnessToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Preferences.setFullBrightnessInFs(context.getApplicationContext(), ((Switch) v).isChecked());
    }
}
