/*
 * Confirms continuing without a backup: it stores the online backup preference as false, dismisses
 * the dialog and finishes the selection activity.
 */
package com.dalnonia.dalnonia;

import android.content.DialogInterface;

import app.overlay.Preferences;

/**
 * Positive button of the "continue without a backup?" dialog: online backup stays off and the
 * selection screen closes.
 */
public final class UseWithoutBackupListener implements DialogInterface.OnClickListener {
    public final BackupSelectionActivity activity;

    public UseWithoutBackupListener(BackupSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored before the screen closes, so whatever runs next already sees online backup
        // switched off.
        Preferences.setOnlinePref(activity.getApplicationContext(), false);
        dialog.dismiss();
        activity.finish();
    }
}
