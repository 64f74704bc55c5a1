// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseNoSignedInUserException,
// the failure of a token request while nobody is signed in.
package com.google.firebase.auth;

public class FirebaseNoSignedInUserException extends FirebaseAuthException {
    public FirebaseNoSignedInUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
