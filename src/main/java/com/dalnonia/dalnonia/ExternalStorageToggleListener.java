/*
 * On each click, reads the switch's new checked state and stores it as the SD-card save
 * preference, using the application context; the clicked view must be a Switch.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Preferences;

/**
 * The save-on-SD-card switch.
 */
final class ExternalStorageToggleListener implements View.OnClickListener {
    final Context context;

    ExternalStorageToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Preferences.setSaveInSdCard(context.getApplicationContext(), ((Switch) v).isChecked());
    }
}
