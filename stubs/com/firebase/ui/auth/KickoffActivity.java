// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): KickoffActivity, the screen the sign-in
// intent opens. It has no sign-in UI and no auth server: it finishes at once, with RESULT_OK when a user is
// signed in (only a test can sign one in, FirebaseAuth.signInForTesting) and RESULT_CANCELED otherwise,
// as when the user backs out of the sign-in screen. Declared in the app manifest.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
