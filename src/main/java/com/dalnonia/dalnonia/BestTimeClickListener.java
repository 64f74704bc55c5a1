/*
 * Click handler that unchecks the fixed-hours radio button and then passes the click on to the
 * best-time view, whose own listener does the rest of the work.
 */
package com.dalnonia.dalnonia;

import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Choosing the best-time reminder goes through the time label's handler, which stores the mode
 * and opens the time picker.
 */
final class BestTimeClickListener implements View.OnClickListener {
    final SettingsActivity activity;
    final AppCompatRadioButton fixedHoursRadio;
    final AppCompatTextView bestTimeView;

    BestTimeClickListener(SettingsActivity activity, AppCompatRadioButton fixedHoursRadio,
                          AppCompatTextView bestTimeView) {
        this.activity = activity;
        this.fixedHoursRadio = fixedHoursRadio;
        this.bestTimeView = bestTimeView;
    }

    @Override
    public void onClick(View v) {
        fixedHoursRadio.setChecked(false);
        // performClick runs bestTimeView's click listener synchronously, so everything that
        // listener does has finished before this method returns.
        bestTimeView.performClick();
    }
}
