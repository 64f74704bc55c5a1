/*
 * Holds a dialog and an action given at construction and, on every click, passes both to
 * SettingsActivity.dismissDialogAndRun, which handles the dismissal and the action.
 */
package com.dalnonia.dalnonia;

import android.app.AlertDialog;
import android.view.View;

/**
 * A view in a dialog that dismisses the dialog and then runs the given action.
 */
final class DialogDismissClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final Runnable action;

    DialogDismissClickListener(AlertDialog dialog, Runnable action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        SettingsActivity.dismissDialogAndRun(dialog, action);
    }
}
