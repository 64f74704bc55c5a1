/*
 * Shows the activity's prepared confirmation dialog when the no-backup button is tapped.
 */
package com.dalnonia.dalnonia;

import android.view.View;

/** The "no backup" button: asks for confirmation with the activity's prepared dialog. */
public final class NoBackupClickListener implements View.OnClickListener {
    public final BackupSelectionActivity activity;

    public NoBackupClickListener(BackupSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The builder is prepared by the activity elsewhere; while it is still null, a tap does
        // nothing.
        if (activity.alertBuilder != null) {
            activity.alertBuilder.show();
        }
    }
}
