// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseAuthException.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        if (errorCode == null || errorCode.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
