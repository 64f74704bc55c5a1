// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseUser. Instances only
// come from FirebaseAuth.signInForTesting (nobody is signed in otherwise).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {
    public FirebaseUser() {
    }

    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract String getProviderId();

    public abstract boolean isAnonymous();

    /**
     * Gives the token of whoever is signed in now, not this user's, unlike the library.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.getInstance().getAccessToken(forceRefresh);
    }
}
