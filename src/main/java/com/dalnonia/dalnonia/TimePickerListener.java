/*
 * Turns a time chosen in the picker into a reminder config that selects mode 1 with the picked
 * hour and minute, stores it, and writes the formatted time into the best-time label.
 */
package com.dalnonia.dalnonia;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import app.overlay.Preferences;

/**
 * A time picked for the best-time reminder is stored (mode 1) and shown in the time label.
 */
final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
    final SettingsActivity activity;

    TimePickerListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Built from the stored config, so its other fields are kept; picking 7:30 sets
        // bestTimeHour 7, bestTimeMinutes 30 and the preferred default reminder to 1.
        ScreenInfoProto$ReminderConfig config = ScreenInfoProto$ReminderConfig
                .newBuilder(Preferences.getReminderConfig(activity))
                .setPrefferedDefaultReminder(1)
                .setBestTimeHour(hourOfDay)
                .setBestTimeMinutes(minute)
                .build();
        // The label is formatted from the same config object that was just stored, so the two
        // always match.
        Preferences.setReminderConfig(activity.getApplicationContext(), config);
        ((AppCompatTextView) activity.findViewById(R.id.default_best_time_reminder))
                .setText(activity.formatTime(config));
    }
}
