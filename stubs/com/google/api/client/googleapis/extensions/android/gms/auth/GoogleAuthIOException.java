// Stand-in for google-api-client-android (com.google.api-client:google-api-client-android, not on the
// class path because it drags Play services): GoogleAuthIOException, a GoogleAuthException wrapped as an
// IOException.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

public class GoogleAuthIOException extends IOException {
    public GoogleAuthIOException(GoogleAuthException wrapped) {
        initCause(wrapped);
    }

    @Override
    public GoogleAuthException getCause() {
        return (GoogleAuthException) super.getCause();
    }
}
