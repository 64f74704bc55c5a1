/*
 * Adds no behaviour to BestTimeLabelClickListener: a click records the best-time mode, updates
 * both radio buttons and opens the time picker.
 */
package com.dalnonia.dalnonia;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * The button beside the best time does what a tap on the time does.
 */
final class BestTimeButtonClickListener extends BestTimeLabelClickListener {

    BestTimeButtonClickListener(SettingsActivity activity, AppCompatRadioButton fixedHoursRadio,
                                AppCompatRadioButton bestTimeRadio) {
        super(activity, fixedHoursRadio, bestTimeRadio);
    }
}
