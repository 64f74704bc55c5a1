/*
 * Handles clicks on the gallery switch. It stores the switch's new state at once, whatever the
 * permission state. Only when the switch is on and write access is not yet granted does it open
 * the permission screen. Turning the switch off never asks for permission.
 */
package com.dalnonia.dalnonia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import app.overlay.Preferences;

/**
 * The save-in-gallery switch; as in SettingsView, turning it on asks for write permission.
 */
final class GallerySaveToggleListener implements View.OnClickListener {
    final Context context;

    GallerySaveToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        boolean checked = ((Switch) v).isChecked();
        Preferences.setSaveInGallery(context.getApplicationContext(), checked);
        // The permission check uses the listener's own context; the false flag goes to the
        // permission screen, where the record flow passes true.
        if (checked && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            WriteExternalStoragePermissionActivity.start(context, false);
        }
    }
}
