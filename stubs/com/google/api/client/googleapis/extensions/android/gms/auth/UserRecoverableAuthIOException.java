// Stand-in for google-api-client-android (com.google.api-client:google-api-client-android):
// UserRecoverableAuthIOException, a UserRecoverableAuthException wrapped as an IOException.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

public class UserRecoverableAuthIOException extends GoogleAuthIOException {
    public UserRecoverableAuthIOException(UserRecoverableAuthException wrapped) {
        super(wrapped);
    }

    @Override
    public UserRecoverableAuthException getCause() {
        return (UserRecoverableAuthException) super.getCause();
    }

    public final Intent getIntent() {
        return getCause().getIntent();
    }
}
