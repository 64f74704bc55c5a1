// Stand-in for Play services auth (com.google.android.gms:play-services-auth, not served here):
// GooglePlayServicesAvailabilityException, the auth failure that says the device's Play services app is
// missing or needs an update. The real GoogleAccountCredential (google-api-client-android) catches it; the
// GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
