// Stand-in for Play services auth (com.google.android.gms:play-services-auth, not served here):
// UserRecoverableAuthException, an auth failure the user can fix through the intent it carries (for example
// granting access).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
