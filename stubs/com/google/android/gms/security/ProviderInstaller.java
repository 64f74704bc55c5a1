// Stand-in for Play services base (com.google.android.gms:play-services-base): security.ProviderInstaller.
// The library installs Play services' up-to-date security provider; here there is none to install, so the
// platform's own providers stay in place and the call only checks its argument.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static final String PROVIDER_NAME = "GmsCore_OpenSSL";

    public ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        if (context == null) throw new NullPointerException("Context must not be null");
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        if (context == null) throw new NullPointerException("Context must not be null");
        if (listener == null) throw new NullPointerException("Listener must not be null");
        listener.onProviderInstalled();
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
