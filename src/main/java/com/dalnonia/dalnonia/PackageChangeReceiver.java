/*
 * Reads the action and data URI of each package-change broadcast it receives and formats them as
 * labelled text, keeping no state between broadcasts.
 */
package com.dalnonia.dalnonia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives package change broadcasts.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri intentData = intent.getData();
        new StringBuilder("Action: ").append(intent.getAction());
        new StringBuilder("The DATA: ").append(intentData);
    }
}
