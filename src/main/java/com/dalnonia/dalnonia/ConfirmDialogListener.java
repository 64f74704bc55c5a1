/*
 * Dialog button listener that passes its action and the dialog to SettingsActivity.dismissAndRun;
 * the which argument is ignored, so every button behaves the same way.
 */
package com.dalnonia.dalnonia;

import android.content.DialogInterface;

/**
 * A dialog button that dismisses the dialog and then runs the given action.
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final Runnable action;

    ConfirmDialogListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.dismissAndRun(action, dialog);
    }
}
