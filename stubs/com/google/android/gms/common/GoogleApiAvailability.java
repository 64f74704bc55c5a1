// Stand-in for Play services base (com.google.android.gms:play-services-base): GoogleApiAvailability. Kept
// because the real check asks the device for the Play services app (com.google.android.gms) and its
// signature, which only a device with that app answers; this host has none, so the real class would not
// answer SUCCESS. The stand-ins in this build play the part of Google Play services, so availability is
// SUCCESS. Error dialogs are plain AlertDialogs naming the status. ConnectionResult is the real one
// (play-services-basement); play-services-base is not on the class path, as nothing else of it is called.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        if (context == null) throw new NullPointerException("null reference");
        // The stub ignores minApkVersion and always returns SUCCESS. The library compares the
        // installed app's version and can answer SERVICE_VERSION_UPDATE_REQUIRED or
        // SERVICE_MISSING.
        return ConnectionResult.SUCCESS;
    }

    /** Codes the user can fix: missing, update required, disabled, invalid. */
    public final boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public final String getErrorString(int errorCode) {
        return statusString(errorCode);
    }

    /** Null for SUCCESS; otherwise a dialog naming the status (requestCode is unused). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static String statusString(int statusCode) {
        switch (statusCode) {
            case ConnectionResult.UNKNOWN: return "UNKNOWN";
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case ConnectionResult.RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case ConnectionResult.LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            case ConnectionResult.CANCELED: return "CANCELED";
            case ConnectionResult.TIMEOUT: return "TIMEOUT";
            case ConnectionResult.INTERRUPTED: return "INTERRUPTED";
            case ConnectionResult.API_UNAVAILABLE: return "API_UNAVAILABLE";
            case ConnectionResult.SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case ConnectionResult.SERVICE_UPDATING: return "SERVICE_UPDATING";
            case ConnectionResult.SERVICE_MISSING_PERMISSION: return "SERVICE_MISSING_PERMISSION";
            case ConnectionResult.RESTRICTED_PROFILE: return "RESTRICTED_PROFILE";
            default: return "UNKNOWN_ERROR_CODE(" + statusCode + ")";
        }
    }
}
