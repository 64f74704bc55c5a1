/*
 * Handles taps on the automatic screenshot switch. Turning it off stores false and disables the
 * delete-from-gallery switch at once. Turning it on stores true directly when read-storage
 * permission is already held. Otherwise it parks two callbacks and a request time on
 * SettingsActivity and asks for the permission, leaving the result to be handled there.
 */
package com.dalnonia.dalnonia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import app.overlay.Preferences;

/**
 * The run-automatically-when-a-screenshot-is-taken switch. Turning it on needs read access to the
 * gallery: without it the permission is requested, and a grant (SettingsActivity's
 * onRequestPermissionsResult stores the setting) enables the delete-from-gallery switch.
 * Delete-from-gallery is usable only while this switch is on.
 */
final class ScreenshotToggleListener implements View.OnClickListener {
    final SettingsActivity settingsActivity;
    final Activity activity;
    final Switch deleteFromGallery;

    ScreenshotToggleListener(SettingsActivity settingsActivity, Activity activity, Switch deleteFromGallery) {
        this.settingsActivity = settingsActivity;
        this.activity = activity;
        this.deleteFromGallery = deleteFromGallery;
    }

    @Override
    public void onClick(View v) {
        final Switch automaticSaving = (Switch) v;
        // isChecked is the state after the tap, so unchecked means the user just turned it off.
        if (!automaticSaving.isChecked()) {
            Preferences.setOrganizeScreenshots(activity.getApplicationContext(), false);
            deleteFromGallery.setEnabled(false);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // The setting is stored here only when the permission is already granted; on the
            // request path, storing is left to the permission result.
            Preferences.setOrganizeScreenshots(activity.getApplicationContext(), true);
            deleteFromGallery.setEnabled(true);
            return;
        }
        // These actions are read when the permission result arrives: a grant enables
        // delete-from-gallery, a denial unchecks this switch and disables it.
        settingsActivity.permissionGrantedAction = () -> deleteFromGallery.setEnabled(true);
        settingsActivity.permissionDeniedAction =
                () -> SettingsActivity.uncheckAndDisable(automaticSaving, deleteFromGallery);
        // The request time is recorded just before the request so SettingsActivity can relate the
        // answer to this tap.
        settingsActivity.lastPermissionRequestTime = System.currentTimeMillis();
        // Request code 1 is the one the result handler must match.
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }
}
