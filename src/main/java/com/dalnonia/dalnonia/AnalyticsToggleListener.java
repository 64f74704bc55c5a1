/*
 * Click handler for a Switch that passes the switch's new checked state to Analytics.setConsent,
 * together with the application context.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.Analytics;

/**
 * SettingsActivity's analytics switch: stores the consent and applies it to analytics collection.
 */
final class AnalyticsToggleListener implements View.OnClickListener {
    final Context context;

    AnalyticsToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // A Switch has already toggled by the time onClick runs, so isChecked returns the new
        // state.
        Analytics.setConsent(context.getApplicationContext(), ((Switch) v).isChecked());
    }
}
