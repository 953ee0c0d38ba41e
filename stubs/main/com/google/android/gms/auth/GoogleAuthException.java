/*
 * Stand-in for Google Play Services' GoogleAuthException: sign-in is a service, not rebuilt here.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
