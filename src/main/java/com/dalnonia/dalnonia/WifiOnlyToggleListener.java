/*
 * Stores the Wi-Fi-only backup switch, then tells ConnectivityReceiver the network state changed
 * and schedules a RefreshRegistry refresh, so backup scheduling reflects the new setting.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import app.overlay.ConnectivityReceiver;
import app.overlay.Preferences;
import app.overlay.RefreshRegistry;

/**
 * The backup-on-Wi-Fi-only switch; as in SettingsView, backup scheduling is re-evaluated.
 */
final class WifiOnlyToggleListener implements View.OnClickListener {
    final Context context;

    WifiOnlyToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Preferences.setBackupOnWifiOnly(context.getApplicationContext(), ((Switch) v).isChecked());
        // Called after storing, so connectivity handling reads the new preference.
        ConnectivityReceiver.notifyNetworkChanged(context.getApplicationContext());
        // false is passed as the second argument of the refresh request.
        RefreshRegistry.scheduleRefresh(context.getApplicationContext(), false);
    }
}
