// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseAuth. There is no
// auth server: nobody is signed in unless a test calls the static signInForTesting; signOut() signs out.
// getAccessToken answers with the test user's token, or fails with FirebaseNoSignedInUserException as the
// library does when nobody is signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static volatile FirebaseAuth instance;
    private static volatile FirebaseUser testUser;
    private static volatile String testToken;

    private final FirebaseApp app;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** Needs the default FirebaseApp, as the library does. */
    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * One instance serves the whole process: the app from the first call is kept and later apps
     * are ignored, whereas the library keeps one instance per FirebaseApp.
     */
    public static FirebaseAuth getInstance(FirebaseApp app) {
        if (instance == null) {
            synchronized (FirebaseAuth.class) {
                if (instance == null) instance = new FirebaseAuth(app);
            }
        }
        return instance;
    }

    public FirebaseApp getApp() {
        return app;
    }

    public FirebaseUser getCurrentUser() {
        return testUser;
    }

    public String getUid() {
        FirebaseUser user = testUser;
        return user == null ? null : user.getUid();
    }

    /**
     * The token carries only the sub and email claims and forceRefresh is ignored, so
     * getExpirationTimestamp gives 0 and getSignInProvider gives null here.
     */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = testUser;
        String token = testToken;
        if (user == null) {
            return Tasks.forException(new FirebaseNoSignedInUserException("ERROR_NO_SIGNED_IN_USER",
                    "Please sign in before trying to get a token."));
        }
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", user.getUid());
        if (user.getEmail() != null) claims.put("email", user.getEmail());
        return Tasks.forResult(new GetTokenResult(token, claims));
    }

    public void signOut() {
        testUser = null;
        testToken = null;
    }

    /** Test hook (not in the library): signs in a user with this uid, e-mail and ID token. */
    public static FirebaseUser signInForTesting(final String uid, final String email, final String idToken) {
        FirebaseUser user = new FirebaseUser() {
            @Override
            public String getUid() {
                return uid;
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getDisplayName() {
                return null;
            }

            @Override
            public String getProviderId() {
                return "firebase";
            }

            @Override
            public boolean isAnonymous() {
                return false;
            }

            @Override
            public String toString() {
                return "FirebaseUser{uid=" + uid + "}";
            }
        };
        testToken = idToken;
        testUser = user;
        return user;
    }
}
