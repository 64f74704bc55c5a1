/*
 * Tracks screen and lock state from three system broadcasts in two static flags that other code
 * reads through the static getters. Screen off clears userPresent; only USER_PRESENT sets it
 * again. Screen on only clears screenOff.
 */
package com.dalnonia.dalnonia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows ACTION_SCREEN_OFF, ACTION_SCREEN_ON and ACTION_USER_PRESENT in static flags that timer
 * tasks poll. Screen off counts as locked until the user unlocks again (USER_PRESENT). Until a
 * broadcast arrives the user counts as present with the screen on.
 */
public class UserPresenceReceiver extends BroadcastReceiver {
    /**
     * volatile so timer threads reading these see the latest value the receiver wrote.
     */
    public static volatile boolean screenOff = false;
    public static volatile boolean userPresent = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOff = true;
            userPresent = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOff = false;
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            screenOff = false;
            userPresent = true;
        }
    }

    public static boolean isScreenOff() {
        return screenOff;
    }

    public static boolean isUserPresent() {
        return userPresent;
    }

    /**
     * Ignores screenOff; only the lack of an unlock since the last screen-off counts.
     */
    public static boolean isDeviceLocked() {
        return !userPresent;
    }

    /** Locked as far as the broadcasts tell: the screen is off or has not been unlocked since. */
    public static boolean isScreenLockedBestGuess() {
        // After SCREEN_OFF then SCREEN_ON, screenOff is false but userPresent is still false, so
        // this returns true until USER_PRESENT arrives.
        return screenOff || !userPresent;
    }
}
