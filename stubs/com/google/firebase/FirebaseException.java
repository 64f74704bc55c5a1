// Stand-in for Firebase common (com.google.firebase:firebase-common): FirebaseException, base of the
// Firebase exceptions.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String detailMessage) {
        super(detailMessage);
    }

    public FirebaseException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
