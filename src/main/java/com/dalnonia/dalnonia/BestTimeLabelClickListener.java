/*
 * Not final, so BestTimeButtonClickListener can reuse it. A click records the best-time reminder
 * mode, shows that mode in the two radio buttons and then opens the time picker.
 */
package com.dalnonia.dalnonia;

import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A tap on the best time: the stored mode becomes 1 (best time) and the time picker opens.
 */
class BestTimeLabelClickListener implements View.OnClickListener {
    final SettingsActivity activity;
    final AppCompatRadioButton fixedHoursRadio;
    final AppCompatRadioButton bestTimeRadio;

    BestTimeLabelClickListener(SettingsActivity activity, AppCompatRadioButton fixedHoursRadio,
                               AppCompatRadioButton bestTimeRadio) {
        this.activity = activity;
        this.fixedHoursRadio = fixedHoursRadio;
        this.bestTimeRadio = bestTimeRadio;
    }

    @Override
    public void onClick(View v) {
        // Runs before showTimePicker, so mode 1 is already stored even if no time is picked.
        activity.updateReminder(1, -1);
        fixedHoursRadio.setChecked(false);
        bestTimeRadio.setChecked(true);
        activity.showTimePicker();
    }
}
