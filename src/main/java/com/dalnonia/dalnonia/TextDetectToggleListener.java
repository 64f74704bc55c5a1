/*
 * Stores the text-detection switch state in Preferences on each tap, using the application
 * context.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Preferences;

/**
 * The detect-text-from-screen switch (text recognition on captures).
 */
final class TextDetectToggleListener implements View.OnClickListener {
    final Context context;

    TextDetectToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The view must be a Switch; its checked state after the tap becomes the stored value.
        Preferences.setRunImgProc(context.getApplicationContext(), ((Switch) v).isChecked());
    }
}
