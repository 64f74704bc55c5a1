/*
 * Closes the import screen from its cancel button, first cancelling the activity's import task
 * with interruption allowed whenever one has been started.
 */
package com.dalnonia.dalnonia;

import android.view.View;

/**
 * The cancel button of the import screen: stops the running import, if any, and closes the
 * screen.
 */
public final class ImportCancelClickListener implements View.OnClickListener {
    public final HandleIncomeMultipleActivity activity;

    public ImportCancelClickListener(HandleIncomeMultipleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A null task means no import was started, so the screen simply closes.
        if (activity.importTask != null) {
            activity.importTask.cancel(true);
        }
        activity.finish();
    }
}
