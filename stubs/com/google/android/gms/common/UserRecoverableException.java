// Stand-in for Play services basement (com.google.android.gms:play-services-basement): UserRecoverableException,
// an error the user can fix through the intent it carries.
package com.google.android.gms.common;

import android.content.Intent;

public class UserRecoverableException extends Exception {
    private final Intent intent;

    public UserRecoverableException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
