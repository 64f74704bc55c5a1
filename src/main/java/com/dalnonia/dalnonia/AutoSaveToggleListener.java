/*
 * Click handler for a Switch that stores the switch's checked state through
 * Preferences.setAutoSave.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Preferences;

/**
 * The save-automatically switch.
 */
final class AutoSaveToggleListener implements View.OnClickListener {
    final Context context;

    AutoSaveToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The view must be a Switch; after the tap, isChecked already holds the new state.
        Preferences.setAutoSave(context.getApplicationContext(), ((Switch) v).isChecked());
    }
}
