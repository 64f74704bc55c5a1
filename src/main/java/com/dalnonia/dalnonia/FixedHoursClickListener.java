/*
 * Handles a click on the fixed-hours choice. It unchecks the best-time radio itself, then asks the
 * settings screen to update the reminder with mode 0 and -1 as the second argument.
 */
package com.dalnonia.dalnonia;

import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Choosing the fixed-hours reminder: the stored mode becomes 0, the interval is kept.
 */
final class FixedHoursClickListener implements View.OnClickListener {
    final SettingsActivity activity;
    final AppCompatRadioButton bestTimeRadio;

    FixedHoursClickListener(SettingsActivity activity, AppCompatRadioButton bestTimeRadio) {
        this.activity = activity;
        this.bestTimeRadio = bestTimeRadio;
    }

    @Override
    public void onClick(View v) {
        bestTimeRadio.setChecked(false);
        activity.updateReminder(0, -1);
    }
}
