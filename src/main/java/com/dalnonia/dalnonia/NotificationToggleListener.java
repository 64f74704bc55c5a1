/*
 * Stores the capture-notification switch state in Preferences on each tap, and only when the
 * switch is now on asks ScreenshotCaptureService to check whether to show the capture
 * notification.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Preferences;

/**
 * The capture-notification switch: stores it, and when turned on shows the capture notification.
 */
final class NotificationToggleListener implements View.OnClickListener {
    final Context context;

    NotificationToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The view must be a Switch; isChecked already reflects the state this tap produced.
        boolean checked = ((Switch) v).isChecked();
        Preferences.setNotForCap(context.getApplicationContext(), checked);
        if (checked) {
            // Turning the switch off only stores false; nothing here removes a notification
            // already shown.
            ScreenshotCaptureService.checkAndMaybeLaunchCaptureNotification(context.getApplicationContext());
        }
    }
}
